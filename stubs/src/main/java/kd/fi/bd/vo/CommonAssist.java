/*
 * Stand-in for the finance base-data common assist (a dimension that every voucher entry of a book
 * may carry): its key on the entry ("comassist1", "comassist2", ...) and the base-data entity its
 * values come from.
 */
package kd.fi.bd.vo;

public class CommonAssist {
    private final String key;
    private final String valueSource;

    public CommonAssist(String key, String valueSource) {
        this.key = key;
        this.valueSource = valueSource;
    }

    public String getKey() {
        return key;
    }

    public String getValueSource() {
        return valueSource;
    }
}
