/* Stand-in for the host platform's general error codes. */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "system error");
}
