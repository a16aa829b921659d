/* Stand-in for the finance base-data module's common-assist field of a book: its key on entries and balances ("comassist<n>"). */
package kd.fi.bd.business.service.comassist;

import java.util.Objects;

public class CommonAssistField {
    private final String key;

    public CommonAssistField(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CommonAssistField && Objects.equals(key, ((CommonAssistField) o).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }
}
