/* Stand-in for the finance base-data assist filter: a dimension (flex field) and the values it keeps (none: any value). */
package kd.fi.bd.business.vo;

import java.util.Set;

public class AssistFilterEntry {
    private final String flexField;
    private final Set<Object> values;

    public AssistFilterEntry(String flexField, Set<Object> values) {
        this.flexField = flexField;
        this.values = values;
    }

    public String getFlexField() {
        return flexField;
    }

    public Set<Object> getValues() {
        return values;
    }
}
