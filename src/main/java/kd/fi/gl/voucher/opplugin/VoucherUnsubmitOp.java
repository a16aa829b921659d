/*
 * Unsubmit operation for vouchers, allowed only when a bill parameter turns it on. After the base
 * class's transaction-end work, it refreshes the temp voucher index, the temp cash-flow index and
 * the verify log. It then recycles the bill number of each voucher whose billstatus is "B".
 */
package kd.fi.gl.voucher.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.util.MulTenantUtil;
import kd.fi.gl.voucher.util.VoucherUtils;
import kd.fi.gl.voucher.validate.VoucherIntegrationValidator;
import kd.fi.gl.voucher.validate.VoucherUnsubmitValidator;

/**
 * 凭证撤销操作
 */
public class VoucherUnsubmitOp extends AbstractVoucherServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("vouchertype");
        keys.add("bookeddate");
        keys.add("bizdate");
        keys.add("sourcetype");
        keys.add("sourcebilltype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The parameter defaults to false, so unsubmit is refused unless it is set. The throw
        // comes before any validator is added, so the whole operation fails rather than single
        // vouchers.
        boolean unsubmitEnable = BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.voucher.unsubmit.enable", false);
        if (!unsubmitEnable) {
            throw new KDBizException(
                    ResManager.loadKDString("凭证不支持撤销。", "VoucherUnsubmitOp_0", "fi-gl-opplugin", new Object[0]));
        }
        if (MulTenantUtil.isOpenMulTenant()) {
            e.addValidator(new VoucherIntegrationValidator());
        }
        e.addValidator(new VoucherUnsubmitValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Base-class work runs first; the index, log and number steps follow within the same
        // transaction end.
        super.endOperationTransaction(e);
        this.innerEndOperationTransaction(e);
    }

    void innerEndOperationTransaction(EndOperationTransactionArgs e) {
        // 更新临时凭证索引表
        updateTempVoucherIndex(e.getDataEntities());
        // 更新临时凭证现金流量索引表
        updateTempVoucherCFIndex(e.getDataEntities());
        // 更新核对日志
        VoucherUtils.updateVerifyLog(e.getDataEntities());
        // Number recycling is the last step, after the indexes and verify log are refreshed.
        recycleNumber(e);
    }

    /**
     * 单据状态为 B 时回收单据编码
     */
    private void recycleNumber(final EndOperationTransactionArgs args) {
        for (DynamicObject vch : args.getDataEntities()) {
            if ("B".equals(vch.getString("billstatus"))) {
                CodeRuleServiceHelper.recycleNumber("gl_voucher", vch, vch.getString("org_id"), vch.getString("billno"));
            }
        }
    }

    @Override
    protected String getVoucherAction() {
        // The action name the base class is given for this operation.
        return "unsubmit";
    }
}
