/*
 * Error codes of the general ledger's exceptions.
 */
package kd.fi.gl.exception;

import kd.bos.exception.ErrorCode;

public final class GLErrorCode {
    /** A message given whole as the only argument. */
    public static final ErrorCode common = new ErrorCode("gl.common", "%s");

    private GLErrorCode() {
    }
}
