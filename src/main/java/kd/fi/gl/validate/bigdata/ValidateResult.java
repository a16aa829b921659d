/*
 * The outcome of one validation step: a success unless an error message has been set. setErrorMsg
 * returns the result itself, so a step can end with "return result.setErrorMsg(...)"; a later
 * message replaces an earlier one.
 */
package kd.fi.gl.validate.bigdata;

public class ValidateResult {
    private String errorMsg;

    public static ValidateResult create() {
        return new ValidateResult();
    }

    public ValidateResult setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
        return this;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public boolean isSuccess() {
        return errorMsg == null || errorMsg.isEmpty();
    }
}
