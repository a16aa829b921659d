/*
 * Checks vouchers being submitted that have a recorded difference-handling design, and acts on
 * those whose entry data changed. It collects all bill ids, asks IDiffDealService once which of
 * them have a design, and then tests each such voucher's entries. With the submit_clearDiff option
 * set to "true", the id of a changed voucher goes into the caller's set. Otherwise the voucher is
 * rejected with an error.
 */
package kd.fi.gl.govt.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.govt.business.service.IDiffDealService;
import kd.fi.gl.util.GLApp;

public class VoucherDiffDealValidator extends AbstractValidator {

    /**
     * Owned by the caller and filled here, so it must be a mutable set; ids are only added, never
     * removed.
     */
    private Set<Long> clearDiffVchIds;

    public VoucherDiffDealValidator(Set<Long> clearDiffVchIds) {
        this.clearDiffVchIds = clearDiffVchIds;
    }

    @Override
    public void validate() {
        List<Object> vchIds = Arrays.stream(dataEntities)
                .map(x -> x.getBillPkId())
                .collect(Collectors.toList());
        Set<Long> designVch = ((IDiffDealService) GLServiceFactory.getService(IDiffDealService.class)).queryDesignVch(vchIds);
        // Any option value other than the exact string "true", including the empty default, counts
        // as false.
        boolean isClearDiff = "true".equals(getOption().getVariableValue("submit_clearDiff", ""));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject voucher = dataEntity.getDataEntity();
            long vchId = voucher.getLong("id");
            // Both tests must hold; a voucher without a design is never rejected, whatever its
            // entries look like.
            if (designVch.contains(vchId) && isDataChange(voucher)) {
                if (isClearDiff) {
                    clearDiffVchIds.add(vchId);
                } else {
                    addErrorMessage(dataEntity, ResManager.loadKDString("凭证已发生变化，请先清空差异项。", "VoucherDiffDealValidator_1", GLApp.instance.oppluginModule()));
                }
            }
        }
    }

    /**
     * A voucher type with no "entries" property counts as unchanged, so it is never flagged;
     * otherwise the service decides from the entry collection alone.
     */
    private boolean isDataChange(DynamicObject voucher) {
        DynamicProperty entryProperty = voucher.getDynamicObjectType().getProperty("entries");
        if (entryProperty != null) {
            DynamicObjectCollection entries = (DynamicObjectCollection)voucher.getDynamicObjectCollection("entries");
            return ((IDiffDealService) GLServiceFactory.getService(IDiffDealService.class)).isDiffPropChange(entries);
        }
        return false;
    }
}
