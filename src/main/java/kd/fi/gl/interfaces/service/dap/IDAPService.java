/*
 * The general ledger's view of the accounting platform (DAP): the business bills that vouchers
 * were made from.
 */
package kd.fi.gl.interfaces.service.dap;

import java.util.Set;

import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;

public interface IDAPService {

    BillToVchRelationDto getBillToVchRelationDtoByVchIDSet(Set<Long> voucherIds);
}
