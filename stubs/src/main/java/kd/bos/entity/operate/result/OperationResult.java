/* Stand-in for the host platform's operation result: success pks, bill numbers, validation results and other errors. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();
    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public Map<Object, String> getBillNos() {
        return billNos;
    }

    /** An error of a pk takes that pk out of the success ids. */
    public void addErrorInfo(OperateErrorInfo info) {
        errorInfos.add(info);
        successPkIds.remove(info.getPkValue());
    }

    /** The errors added to the result itself, not those of the validators. */
    public List<OperateErrorInfo> getAllErrorInfo() {
        return errorInfos;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public List<OperateErrorInfo> getAllErrorOrValidateInfo() {
        List<OperateErrorInfo> all = new ArrayList<>();
        for (ValidateResult r : validateResult.getValidateErrors()) {
            all.addAll(r.getAllErrorInfo());
        }
        all.addAll(errorInfos);
        return all;
    }
}
