/*
 * The general ledger's business exception: an error code and its arguments.
 */
package kd.fi.gl.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class GLException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public GLException(ErrorCode errorCode, Object[] args) {
        super(errorCode, args);
    }
}
