/* Stand-in for the host platform's distributed-transaction error codes. */
package kd.bos.kdtx.common.exception;

public enum DtxErrorCodeConstants {
    NEST_DTX_ERROR("dtx.nest");

    private final String errorCode;

    DtxErrorCodeConstants(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
