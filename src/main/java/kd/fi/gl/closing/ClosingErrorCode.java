/*
 * Codes of the messages that closing and reopening a period give. A warning's code is also the
 * option variable by which the user accepts it and runs the operation again.
 */
package kd.fi.gl.closing;

public enum ClosingErrorCode {
    /** Reopening a period before the end-init period of reciprocal accounts that ended initialisation. */
    UNINITIALIZE_CURRENT_ACCOUNT_WARN("UNINITIALIZE_CURRENT_ACCOUNT_WARN");

    private final String code;

    ClosingErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
