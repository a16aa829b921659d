/*
 * Stand-in for the host platform's cross-tenant push operation: after the operation it converts
 * its bills by the conversion rule that the operation's metadata names ("rule"), to the tenant
 * that the option variables tenantid and accountid name. Failed bills fail the operation.
 */
package kd.bos.service.ctbotp;

import java.util.Arrays;
import java.util.List;

import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.entity.ctbotp.runtime.CtConvertOperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.service.ctbotp.service.CtConvertServiceHelper;

public class CtPushOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        CtConvertRuleElement rule = CtConvertServiceHelper.loadRule(String.valueOf(operateMeta.get("rule")));
        List<Long> ids = Arrays.stream(e.getDataEntities()).map(o -> (Long) o.getPkValue()).toList();
        CtConvertOperationResult result = CtConvertServiceHelper.push(getOption().getVariableValue("tenantid", ""),
                getOption().getVariableValue("accountid", ""), rule.getSourceEntity(), rule.getTargetEntity(), rule.getId(), ids);
        if (!result.isSuccess()) {
            getOperationResult().setSuccess(false);
            getOperationResult().setMessage(String.valueOf(result.getReporter().getFailIds()));
        }
    }
}
