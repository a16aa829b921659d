/*
 * Checks each voucher entry for one rule: when its amount currency matches the multi-local
 * currency, the entry amount must equal the multi-local amount. Both validate overloads, for
 * single-voucher entries and for batch rows, pass to doValidate through the shared IVoucherEntry
 * interface. The configuration decides which currency and amount are compared: local values when
 * local amounts are used to calculate multi-local ones, original values otherwise. Vouchers with
 * source type "2", and reversal vouchers whose linked source vouchers include one, are skipped.
 * The result is empty on success or holds a single error message.
 */
package kd.fi.gl.voucher.mc.validator.entry;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.vo.voucher.CurrencyField;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.MetadataUtil;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.mc.wrap.MulLocalVoucherWrap;
import kd.fi.gl.voucher.relation.VchRelationId;
import kd.fi.gl.voucher.relation.VoucherRelationHelper;
import kd.fi.gl.voucher.validate.VchDynWrapper;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;

/**
 * 功能描述：凭证分录金额与多本位币金额之间的数据一致性校验，
 *          多本位币启用后，若分录币种（按本位币计算多本位币时为本位币）=多本位币种，
 *          分录金额需=多本位币的值；调整凭证及其冲销凭证不校验
 */
public class MulLocalAmountValidator extends AbstractMulLocalEntryValidator {

    /**
     * 分录校验
     *
     * @param voucherWrap    凭证包装类
     * @param vchEntryWrap   凭证分录
     * @param voucherContext 凭证编制上下文
     * @param mulLocalConfig 多本位币配置
     * @return ValidateResult 校验结果
     */
    @Override
    public ValidateResult validate(VchExtDataEntityWrapper voucherWrap, VchEntryWrapper vchEntryWrap, VoucherContext voucherContext, MulLocalConfig mulLocalConfig) {
        return doValidate(voucherWrap, vchEntryWrap, mulLocalConfig);
    }

    /**
     * 批量场景分录校验
     *
     * @param voucherWrap    凭证包装类
     * @param vchRowWrap     凭证分录
     * @param voucherContext 凭证编制上下文
     * @param mulLocalConfig 多本位币配置
     * @return ValidateResult 校验结果
     */
    @Override
    public ValidateResult validate(VchExtDataEntityWrapper voucherWrap, VoucherRowWrapper vchRowWrap, VoucherContext voucherContext, MulLocalConfig mulLocalConfig) {
        return doValidate(voucherWrap, vchRowWrap, mulLocalConfig);
    }

    /**
     * Returns a fresh ValidateResult that only gets an error message when the amounts differ, so a
     * passing entry yields an empty result.
     */
    private ValidateResult doValidate(VchExtDataEntityWrapper voucherWrap, IVoucherEntry voucherEntry, MulLocalConfig mulLocalConfig) {
        ValidateResult validateResult = ValidateResult.create();

        // This per org, book type and source type setting picks the side compared: the voucher's
        // local currency and the entry's local amount, or the entry's own currency and original
        // amount.
        boolean isUsingLocalCalcMulLocal = mulLocalConfig.isUsingLocalCalcMulLocal(voucherWrap.getOrgId(), voucherWrap.getBookTypeId(),voucherWrap.getVchDynWrapper().getSourceType());

        long currencyId;
        if (isUsingLocalCalcMulLocal){
            currencyId = voucherWrap.getVchDynWrapper().getLocCurId();
        }else{
            currencyId = voucherEntry.getCurrencyId();
        }
        // Computed before the currency test, so a reversal voucher runs a relation lookup and a
        // query for every entry checked.
        boolean isAdjustOrReverseVch = isAdjustVchOrReverseVchFromAdjust(voucherWrap);
        // Entries in any other currency pass without comparing amounts.
        if (!isAdjustOrReverseVch && currencyId == MulLocalVoucherWrap.getMulLocalCurrencyId(mulLocalConfig, voucherWrap)) {
            // The amount matches the currency chosen above, so local currency is always paired
            // with local amount and original currency with original amount.
            BigDecimal amount = isUsingLocalCalcMulLocal ? voucherEntry.getLocAmt() : voucherEntry.getOriAmt();
            String dc = voucherEntry.getEntryDC();
            // compareTo ignores scale. For example, 100.00 against 100 passes, while 100.00
            // against 99.99 fails. The debit or credit direction is passed so the multi-local
            // amount is read for the same side as the entry.
            if (amount.compareTo(MulLocalVoucherWrap.getLocalAmount(mulLocalConfig,voucherEntry, dc)) != 0) {
                String currencyName;
                if (isUsingLocalCalcMulLocal){
                    currencyName = CurrencyField.LOCAL.getDesc();
                }else {
                    currencyName = CurrencyField.ORIGINAL.getDesc();
                }
                // The message names the configured multi-local currency field's display name and
                // the local or original label chosen above.
                validateResult.setErrorMsg(ResManager.loadKDString("“%1$s”金额需与“%2$s”金额一致。", "MulLocalAmountValidator_0", GLApp.instance.oppluginModule(),
                        MetadataUtil.getDisplayName("gl_voucher", mulLocalConfig.getCurrencyField()), currencyName));
                return validateResult;
            }
        }
        return validateResult;
    }

    private boolean isAdjustVchOrReverseVchFromAdjust(VchExtDataEntityWrapper voucherWrap) {
        VchDynWrapper vchDynWrapper =  voucherWrap.getVchDynWrapper();
        // The voucher itself has source type "2", so no query is needed.
        if("2".equalsIgnoreCase(vchDynWrapper.getSourceType())){
            return true;
        }

        if(vchDynWrapper.isReverse()) {
            //冲销凭证：检查关联的来源凭证中是否有调整凭证
            List<VchRelationId> voucherRelationIds = VoucherRelationHelper.getVoucherRelationIds(vchDynWrapper.getId());
            Set<Long> srcVchIdSet  = voucherRelationIds.stream().map(VchRelationId::getBillId).collect(Collectors.toSet());
            return QueryServiceHelper.exists("gl_voucher",
                    new QFilter[]{new QFilter("id", "in", srcVchIdSet),
                            new QFilter("sourcetype", "=", "2")});
        }else{
            return false;
        }
    }

}
