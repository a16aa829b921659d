/*
 * The bills of vouchers, from the heterogeneous relations (gl_isomerismrelation).
 */
package kd.fi.gl.business.service.dap;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.interfaces.service.dap.IDAPService;

public class DAPServiceImpl implements IDAPService {

    @Override
    public BillToVchRelationDto getBillToVchRelationDtoByVchIDSet(Set<Long> voucherIds) {
        BillToVchRelationDto relations = new BillToVchRelationDto();
        for (DynamicObject row : QueryServiceHelper.query("gl_isomerismrelation", "voucherid,srcbilltype,srcbillid",
                new QFilter("voucherid", "in", voucherIds).toArray())) {
            // The constructor takes the source bill type, then the source bill id, then the
            // voucher id.
            relations.add(new BillToVchRelationDto.BillToVoucherRelation(row.getString("srcbilltype"), row.getLong("srcbillid"),
                    row.getLong("voucherid")));
        }
        return relations;
    }
}
