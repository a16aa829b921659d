/* Stand-in for the host platform's results of all validators of an operation. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {
    private final List<ValidateResult> results = new ArrayList<>();

    public void addValidateError(ValidateResult result) {
        if (!result.getAllErrorInfo().isEmpty()) {
            results.add(result);
        }
    }

    public List<ValidateResult> getValidateErrors() {
        return results;
    }

    /** The batch indexes of entities with an error (warnings do not count). */
    public HashSet<Integer> getErrorDataIndexs() {
        HashSet<Integer> indexes = new HashSet<>();
        for (ValidateResult r : results) {
            for (OperateErrorInfo info : r.getAllErrorInfo()) {
                if (info instanceof ValidationErrorInfo && info.getLevel() != ErrorLevel.Warning) {
                    indexes.add(((ValidationErrorInfo) info).getDataEntityIndex());
                }
            }
        }
        return indexes;
    }
}
