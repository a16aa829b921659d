/* Queries of stored vouchers, over gl_voucher. */
package kd.fi.gl.business.service.voucher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.interfaces.service.voucher.IVoucherQueryService;

public class VoucherQueryServiceImpl implements IVoucherQueryService {

    /**
     * The caller's filters and "id in ids" are all applied together; null filters leave only the
     * id filter.
     */
    @Override
    public DataSet queryByIds(Set<Long> ids, QFilter[] filters, String selectFields, String orderBy) {
        // The filters are copied into a new list, so adding the id filter does not change the
        // caller's array.
        List<QFilter> all = new ArrayList<>(Arrays.asList(filters == null ? new QFilter[0] : filters));
        all.add(new QFilter("id", "in", ids));
        return QueryServiceHelper.queryDataSet(getClass().getName(), "gl_voucher", selectFields,
                all.toArray(new QFilter[0]), orderBy);
    }
}
