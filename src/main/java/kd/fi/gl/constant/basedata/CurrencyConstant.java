/*
 * Field keys of the currency base data (bd_currency).
 */
package kd.fi.gl.constant.basedata;

public enum CurrencyConstant {
    /** The number of decimal places of amounts in the currency. */
    Entity_AMT_Scale("amtprecision");

    public final String key;

    CurrencyConstant(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
