/*
 * The reversal that posting triggers: an org's enabled post-and-reversal rules
 * (gl_voucher_rulecondition) that run on time (exeway "ontime") when a voucher is posted
 * (strikeopre "post") reverse the posted vouchers of the rule's voucher type (any type when the
 * rule names none). The reversals are made by the voucher reversal operation ("against") as an
 * automatic, not a manual, reversal (option handtype false); its errors join the post's result.
 * A voucher that is itself a reversal is not reversed again.
 */
package kd.fi.gl.finalprocess.opservice;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class AutoAgainstService {
    private static final String AGAINST_OPERATION = "against";

    private AutoAgainstService() {
    }

    public static void autoCreateAgainstVoucher(DynamicObject[] vouchers, OperationResult operationResult) {
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject voucher : vouchers) {
            if (!voucher.getBoolean("isreverse") && hasRule(voucher.getLong("org_id"), voucher.getLong("vouchertype_id"))) {
                ids.add(voucher.getPkValue());
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("handtype", Boolean.FALSE.toString());
        OperationResult result = OperationServiceHelper.executeOperate(AGAINST_OPERATION, "gl_voucher", ids.toArray(), option);
        result.getAllErrorOrValidateInfo().forEach(operationResult::addErrorInfo);
    }

    private static boolean hasRule(long orgId, long voucherTypeId) {
        QFilter voucherType = new QFilter("vouchertype", "=", 0L).or(new QFilter("vouchertype", "=", voucherTypeId));
        return QueryServiceHelper.exists("gl_voucher_rulecondition", new QFilter[] {new QFilter("exeway", "=", "ontime"),
                new QFilter("strikeopre", "=", "post"), voucherType, BaseDataServiceHelper.getBaseDataFilter("gl_voucher_rulecondition", orgId)});
    }
}
