/*
 * Queries stored vouchers (gl_voucher) by id through the query service.
 */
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

    @Override
    public DataSet queryByIds(Set<Long> ids, QFilter[] filters, String fields, String orderBy) {
        List<QFilter> all = new ArrayList<>();
        all.add(new QFilter("id", "in", ids));
        if (filters != null) {
            all.addAll(Arrays.asList(filters));
        }
        return QueryServiceHelper.queryDataSet(getClass().getName(), "gl_voucher", fields, all.toArray(new QFilter[0]), orderBy);
    }
}
