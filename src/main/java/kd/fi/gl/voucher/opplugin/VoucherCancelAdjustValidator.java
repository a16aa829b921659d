/*
 * Checks each voucher before its cash-flow adjustment is cancelled and records at most one error
 * per voucher. Archived vouchers fail first. Next come vouchers in a closed period, unless the
 * mdifyhiscfitem parameter is on. Last come vouchers whose status does not allow cash-flow edits.
 * Header fields for the whole batch are read in one query, and closed-period answers are cached
 * per org, book type and period.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.dao.DataSetAccessor;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SystemParamHelper;

class VoucherCancelAdjustValidator extends AbstractValidator {

    private final VoucherCancelAdjustOp voucherCancelAdjustOp;

    public VoucherCancelAdjustValidator(VoucherCancelAdjustOp voucherCancelAdjustOp) {

        this.voucherCancelAdjustOp = voucherCancelAdjustOp;
    }

    @Override
    public void validate() {

        ExtendedDataEntity[] entities = this.getDataEntities();

        Set<Long> vchSet = new HashSet<Long>(entities.length);
        for (ExtendedDataEntity entity : entities) {
            vchSet.add(entity.getDataEntity().getLong("id"));
        }

        Map<Long, Row> vchDyns = new HashMap<>(vchSet.size());
        // One query loads id, org, booktype, period and billstatus for all vouchers and keys them
        // by id. This avoids a separate query per voucher.
        DataSetAccessor.forEachRow(
            "kd.fi.gl.voucher.opplugin.VoucherCancelAdjustOp.onAddValidators", "gl_voucher",
            "id,org,booktype,period,billstatus", new QFilter("id", "in", vchSet).toArray(), null, -1,
            vch -> {
                vchDyns.put(vch.getLong("id"), RowUtil.persist(vch));
            });

        Set<Long> archivedVocuher = voucherCancelAdjustOp.getArchivedVocuher(vchSet);
        // Caches the GLUtil.isClosePeriod answer by org, book type and period id. For example, two
        // vouchers in the same org, book type and period cause only one lookup.
        Map<String, Boolean> closePeriods = new HashMap<>(entities.length);

        for (ExtendedDataEntity entity : entities) {
            Long vchId = entity.getDataEntity().getLong("id");
            Row vchDyn = vchDyns.get(vchId);

            // 拦截归档凭证
            if (archivedVocuher.contains(vchId)) {
                this.addErrorMessage(entity, ResManager.loadKDString("凭证已归档，无法取消调整。", "VoucherCancelAdjustOp_0",
                    "fi-gl-opplugin"));
                // continue skips the remaining checks, so an archived voucher gets only this one
                // message.
                continue;
            }

            // Each voucher's own org drives the parameter lookup and the later checks. Because
            // mdifyhiscfitem defaults to false, the closed-period check runs unless the parameter
            // is explicitly enabled.
            long orgId = entity.getDataEntity().getLong("org_id");
            boolean mdifyhiscfitem = SystemParamHelper.getBooleanParam("mdifyhiscfitem", orgId, false);
            // 考虑修改结账期间现金流量参数控制
            if (!mdifyhiscfitem) {
                String closeKey = orgId + "_" + vchDyn.getLong("booktype") + "_" + vchDyn.getLong("period");
                Boolean isClosePeriod = closePeriods.get(closeKey);
                if (isClosePeriod == null) {
                    isClosePeriod = GLUtil.isClosePeriod(orgId, vchDyn.getLong("booktype"),
                        vchDyn.getLong("period"));
                    closePeriods.put(closeKey, isClosePeriod);
                }
                if (isClosePeriod) {
                    this.addErrorMessage(entity, ResManager.loadKDString(
                        "当前期间已结账，如需修改现金流量，请打开“修改结账期间现金流量”参数。",
                        "VoucherCancelAdjustOp_1", "fi-gl-opplugin"));
                    continue;
                }
            }

            // 校验“修改已审核凭证现金流量”参数
            if (!GLUtil.isCurrentVoucherAllowModifyCF(orgId, vchDyn.getLong("booktype"),
                vchDyn.getLong("period"),
                vchDyn.getString("billstatus")))
            {
                this.addErrorMessage(entity,
                    ResManager.loadKDString(
                        "“修改已审核凭证现金流量”参数已关闭，已审核凭证和已过账凭证不允许修改补充资料。",
                        "VoucherCfAdjustOp_4", "fi-gl-opplugin"));
            }
        }
    }

    @Override
    protected void addErrorMessage(ExtendedDataEntity dataEntity, String content) {
        super.addErrorMessage(dataEntity, content);
    }
}
