/* Stand-in for the host platform's error when a distributed transaction cannot begin. */
package kd.bos.kdtx.sdk.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class BeginDtxException extends KDException {
    private static final long serialVersionUID = 1L;

    public BeginDtxException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
