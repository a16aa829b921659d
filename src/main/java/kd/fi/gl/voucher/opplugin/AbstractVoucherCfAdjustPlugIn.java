/*
 * Base plugin for the voucher cash-flow adjustment operation. It checks that cash-flow original
 * currency is not enabled for the voucher's period and runs sharding validation. Inside the
 * transaction it locks and loads the vouchers and lets a subclass set cash-flow data through
 * setCf. It then submits them with period checks off and afterwards writes back each voucher's
 * earlier status, check flags and user and date fields. A failed submit is turned into a text
 * message that onReturnOperation puts on the operation result. Subclasses supply the cash-flow
 * changes and the failure prefix, and may use getArchivedVocuher to find archived vouchers.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.cf.ICashFlowOriginalCurrencyService;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.voucher.validate.VoucherShardingValidator;

/**
 * 功能描述: 凭证的现金流量调整抽象类
 *
 */
public abstract class AbstractVoucherCfAdjustPlugIn extends AbstractOperationServicePlugIn {

    /**
     * Filled only when the submit fails. It stays null after a successful run, and
     * onReturnOperation then sets a null message.
     */
    private String errorInfo;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("booktype");
        e.getFieldKeys().add("period");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CashFlowOriCurrencyEnabledValidator());

        e.addValidator(new VoucherShardingValidator());
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The vouchers are locked by id before loading, so the loads below read them while other
        // writers are kept out.
        List<Long> pkValues = new ArrayList<>(2);
        for (DynamicObject entity : e.getDataEntities())
            pkValues.add(entity.getLong("id"));

        GLUtil.lockVouchers(pkValues);
        MainEntityType voucherType = EntityMetadataCache.getDataEntityType("gl_voucher");

        // This copy is the one passed to setCf and then submitted. The status changes below are
        // made on a separate copy.
        DynamicObject[] vouchers = BusinessDataServiceHelper.load(pkValues.toArray(), voucherType);

        setCf(vouchers);
        Map<Long, Object[]> voucher2CreatorAndAuditor = new HashMap<>(vouchers.length);
        // A second load of the same ids. Only these copies have their status cleared and are saved
        // before the submit.
        DynamicObject[] billVous = BusinessDataServiceHelper.load(pkValues.toArray(), voucherType);
        // 已审核的凭证提交前先改回暂存状态并清空制单、审核等信息，提交后再恢复原值
        List<DynamicObject> statusVous = new ArrayList<>(billVous.length);
        for (DynamicObject voucher : billVous) {
            // Holds eight values in a fixed order: billstatus, ischeck, ispost, creator,
            // submitter, auditor, poster, auditdate. The restore loop reads them back by the same
            // indexes.
            Object[] obj = new Object[] { voucher.getString("billstatus"), voucher.getString("ischeck"),
                    voucher.getBoolean("ispost"), voucher.getDynamicObject("creator"),
                    voucher.getDynamicObject("submitter"), voucher.getDynamicObject("auditor"),
                    voucher.getDynamicObject("poster"), voucher.getDate("auditdate") };
            voucher2CreatorAndAuditor.put(voucher.getLong("id"), obj);
            // Only vouchers with billstatus "C" are reset. Others are recorded for restoring but
            // left unchanged before the submit.
            if ("C".equals(voucher.getString("billstatus"))) {
                voucher.set("billstatus", "B");
                voucher.set("ischeck", "b");
                voucher.set("ispost", Boolean.FALSE);
                voucher.set("creator", null);
                voucher.set("submitter", null);
                voucher.set("auditor", null);
                voucher.set("poster", null);
                voucher.set("auditdate", null);
                statusVous.add(voucher);
            }
        }
        // Saving before the submit lets the submit see the reset status of the changed vouchers.
        // With no "C" vouchers the array is empty.
        SaveServiceHelper.save(statusVous.toArray(new DynamicObject[statusVous.size()]));
        OperateOption option = OperateOption.create();
        // These options are passed to the gl_voucher submit operation for the cash-flow
        // adjustment. "ignorePeriod" and "isCfAdjust" are both set to the string "true".
        option.setVariableValue("ignorePeriod", "true");
        option.setVariableValue("isCfAdjust", "true");
        OperationResult opResult = OperationServiceHelper.executeOperate("submit", "gl_voucher", vouchers, option);
        // Reloaded after the submit, so the values restored below are written on top of whatever
        // the submit saved.
        DynamicObject[] successVous = BusinessDataServiceHelper.load(pkValues.toArray(), voucherType);
        for (DynamicObject voucher : successVous) {
            // Every voucher gets all eight saved values back, whether or not the submit succeeded
            // and whether or not it was reset first.
            Object[] creatorAndAuditor = voucher2CreatorAndAuditor.get(voucher.getLong("id"));
            voucher.set("billstatus", creatorAndAuditor[0]);
            voucher.set("ischeck", creatorAndAuditor[1]);
            voucher.set("ispost", creatorAndAuditor[2]);
            voucher.set("creator", creatorAndAuditor[3]);
            voucher.set("submitter", creatorAndAuditor[4]);
            voucher.set("auditor", creatorAndAuditor[5]);
            voucher.set("poster", creatorAndAuditor[6]);
            voucher.set("auditdate", creatorAndAuditor[7]);
        }
        // Saves the restored values for all vouchers, even when the submit failed.
        SaveServiceHelper.save(successVous);
        if (!opResult.isSuccess()) {
            StringBuilder sb = new StringBuilder();
            sb.append(getFailMessage());
            // Only validation errors are gathered into the message. Each one is added after the
            // subclass prefix and followed by a space.
            List<ValidateResult> validateErrors = opResult.getValidateResult().getValidateErrors();
            for (ValidateResult validateError : validateErrors) {
                List<OperateErrorInfo> allErrorInfo = validateError.getAllErrorInfo();
                for (OperateErrorInfo info : allErrorInfo) {
                    sb.append(info.getMessage()).append(" ");
                }
            }
            this.errorInfo = sb.toString();
        }
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        // Replaces the operation's message with the collected error text, or with null when the
        // submit succeeded.
        e.getOperationResult().setMessage(errorInfo);
    }

    /**
     * Hook with an empty default. Subclasses change the cash-flow data on the loaded vouchers
     * here, before they are submitted.
     */
    protected void setCf(DynamicObject[] vouchers) {
    }

    /**
     * Prefix for the failure message. The default is an empty string, so only the validation
     * messages show.
     */
    protected String getFailMessage() {
        return "";
    }

    /**
     * Returns the ids from voucherIds that have an aef_acelre record with billtype gl_voucher and
     * type "1". An empty or null input returns an empty set without running a query.
     */
    protected Set<Long> getArchivedVocuher(Set<Long> voucherIds) {
        if (CollectionUtils.isEmpty(voucherIds)) {
            return Collections.emptySet();
        }

        QFilter billType = new QFilter("billtype", "=", "gl_voucher");
        QFilter type = new QFilter("type", "=", "1");
        QFilter billid = new QFilter("billid", "in", voucherIds);

        // The try-with-resources closes the DataSet after it is read. Ids without a matching row
        // are left out of the result.
        try (DataSet ds = QueryServiceHelper.queryDataSet(AbstractVoucherCfAdjustPlugIn.class.getName(), "aef_acelre",
                "billid", new QFilter[] { billType, type, billid }, null);) {
            Set<Long> result = new HashSet<>(voucherIds.size());
            for (Row row : ds) {
                result.add(row.getLong("billid"));
            }

            return result;
        }
    }

    /**
     * Fails every voucher whose org, book type and period have cash-flow original currency
     * enabled. The error message includes the current operation's name.
     */
    private static class CashFlowOriCurrencyEnabledValidator extends AbstractValidator {

        @Override
        public void validate() {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject voucherDyn = dataEntity.getDataEntity();

                // The service is looked up again for each voucher.
                if (GLServiceFactory.getService(ICashFlowOriginalCurrencyService.class)
                        .enableState(voucherDyn.getLong("org.id"), voucherDyn.getLong("booktype.id"),
                                voucherDyn.getLong("period.id"))) {

                    addErrorMessage(dataEntity, ResManager.loadKDString(
                            "凭证所属期间已开启系统参数“现金流量原币”，暂不支持%s，请至凭证界面或现金流量查询列表修改对应凭证的现金流量项目。",
                            "AbstractVoucherCfAdjustPlugIn_0", GLApp.instance.oppluginModule(), getOperationName()));
                }
            }
        }
    }
}
