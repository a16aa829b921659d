/*
 * The difference records of budget vouchers (government accounting): the difference design that
 * ties a voucher's entries to difference items, kept per entry with the entry's account and local
 * amount at design time.
 */
package kd.fi.gl.govt.business.service;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDiffDealService {

    /** Deletes the difference records of these vouchers. */
    void delDiffRecord(Set<Long> vchIds);

    /** The vouchers among these that have a difference design. */
    Set<Long> queryDesignVch(List<Object> vchIds);

    /** True when a designed entry of the voucher is gone or its account or local amount changed since the design. */
    boolean isDiffPropChange(DynamicObjectCollection entries);
}
