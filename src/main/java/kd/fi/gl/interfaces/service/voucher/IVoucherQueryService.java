/*
 * Queries of stored vouchers by id.
 */
package kd.fi.gl.interfaces.service.voucher;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public interface IVoucherQueryService {

    /** The given fields of the stored vouchers with these ids that pass the filters (may be null), in that order (may be null). */
    DataSet queryByIds(Set<Long> ids, QFilter[] filters, String fields, String orderBy);
}
