/*
 * The voucher options a user sets per org, with their defaults.
 */
package kd.fi.gl.business.service.voucher.option.key;

public enum ArgKey {
    /** A reversal is booked at today's date rather than in the source's or the current period. */
    isusesystime(Boolean.FALSE);

    private final Object defaultValue;

    ArgKey(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
