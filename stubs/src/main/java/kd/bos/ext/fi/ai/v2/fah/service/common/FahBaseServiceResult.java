/* Stand-in for the accounting platform's (FAH) service result: its status and message. */
package kd.bos.ext.fi.ai.v2.fah.service.common;

import kd.bos.ext.fi.ai.v2.fah.service.enums.FahServiceResultStatusEnum;

public class FahBaseServiceResult {
    public FahServiceResultStatusEnum resultStatus;
    private final String msg;

    public FahBaseServiceResult(FahServiceResultStatusEnum resultStatus, String msg) {
        this.resultStatus = resultStatus;
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
