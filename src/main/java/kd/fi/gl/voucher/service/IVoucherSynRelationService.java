/*
 * Relations between integrated vouchers and the vouchers of other tenants they stand for.
 */
package kd.fi.gl.voucher.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public interface IVoucherSynRelationService {

    /** Saves, for each voucher (id to the id of the other tenant's voucher), its relation to its source tenant's voucher. */
    void saveVoucherSynRelation(Map<Long, Long> targetVchIdToSourceVchId, List<DynamicObject> vouchers);

    /** Deletes the relations of the vouchers. */
    void deleteVoucherSynRelation(Set<Long> voucherIds);
}
