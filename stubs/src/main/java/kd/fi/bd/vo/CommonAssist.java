/*
 * Stand-in for the finance base-data common assist (a dimension that every voucher entry of a book
 * may carry): its key on the entry ("comassist1", "comassist2", ...), the base-data entity its
 * values come from, whether a value is required, and its name.
 */
package kd.fi.bd.vo;

import kd.bos.dataentity.entity.ILocaleString;

public class CommonAssist {
    public final String key;
    public final String valueSource;
    public final boolean isRequired;
    private final String name;

    public CommonAssist(String key, String valueSource, boolean isRequired, String name) {
        this.key = key;
        this.valueSource = valueSource;
        this.isRequired = isRequired;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getValueSource() {
        return valueSource;
    }

    public ILocaleString getLocaleName() {
        return () -> name;
    }

    /** Its place among the book's common assists: n of "comassist<n>". */
    public int getSeq() {
        return Integer.parseInt(key.substring("comassist".length()));
    }

    public String getName() {
        return name;
    }
}
