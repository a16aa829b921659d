/* Queries of stored vouchers. */
package kd.fi.gl.interfaces.service.voucher;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public interface IVoucherQueryService {

    /** The selected fields of the vouchers with those ids that also match the filters (none: null), in that order (none: null). */
    DataSet queryByIds(Set<Long> ids, QFilter[] filters, String selectFields, String orderBy);
}
