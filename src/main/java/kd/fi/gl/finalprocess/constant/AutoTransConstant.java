/*
 * Field keys of the automatic-transfer scheme's entries (gl_autotrans, autotransentry).
 */
package kd.fi.gl.finalprocess.constant;

public enum AutoTransConstant {
    Entry_Key_Account("accountid"), Entry_Currency("currencyid"), Entry_AMT_FROM("datasourcetype");

    public final String key;

    AutoTransConstant(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
