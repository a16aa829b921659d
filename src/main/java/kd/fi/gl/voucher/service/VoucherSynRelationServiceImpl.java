/*
 * Keeps the relations of integrated vouchers in gl_vouchersynrelation: the voucher, the other
 * tenant's voucher and that tenant (the voucher's source tenant).
 */
package kd.fi.gl.voucher.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Each method below works directly on gl_vouchersynrelation rows, one row per voucher, keyed by
 * the voucher's own id in voucherid.
 */
public class VoucherSynRelationServiceImpl implements IVoucherSynRelationService {

    @Override
    public void saveVoucherSynRelation(Map<Long, Long> targetVchIdToSourceVchId, List<DynamicObject> vouchers) {
        // One relation row is built per voucher in the list, so an empty list ends in a save of an
        // empty array.
        List<DynamicObject> relations = new ArrayList<>(vouchers.size());
        for (DynamicObject voucher : vouchers) {
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("gl_vouchersynrelation");
            relation.set("voucherid", voucher.getLong("id"));
            // The other tenant's voucher id is looked up by this voucher's own id; a voucher
            // absent from the map gets a null relationvchid.
            relation.set("relationvchid", targetVchIdToSourceVchId.get(voucher.getLong("id")));
            // The tenant comes from the voucher itself (sourcetenant_id), not from the map.
            relation.set("relationtenant", voucher.getLong("sourcetenant_id"));
            relations.add(relation);
        }
        // All rows are saved together in one call after the loop.
        SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
    }

    @Override
    public void deleteVoucherSynRelation(Set<Long> voucherIds) {
        // Deletion matches voucherid, the field that save fills with the voucher's own id, not
        // relationvchid.
        DeleteServiceHelper.delete("gl_vouchersynrelation", new QFilter("voucherid", "in", voucherIds).toArray());
    }
}
