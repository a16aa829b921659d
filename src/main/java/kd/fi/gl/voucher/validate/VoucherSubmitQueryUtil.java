/*
 * Reads the entries of stored vouchers for the submit checks: the fields asked for plus each
 * entry's account, assist group, original amounts and currency, ordered by voucher so that the
 * rows of one voucher come together.
 */
package kd.fi.gl.voucher.validate;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class VoucherSubmitQueryUtil {
    private static final String ENTRY_FIELDS = "entries.account,entries.assgrp,entries.debitori,entries.creditori,entries.currency";

    private VoucherSubmitQueryUtil() {
    }

    public static DataSet query(List<Long> ids, String selectFields) {
        return QueryServiceHelper.queryDataSet(VoucherSubmitQueryUtil.class.getName(), "gl_voucher",
                selectFields + "," + ENTRY_FIELDS, new QFilter("id", "in", ids).toArray(), "id,entries.seq");
    }
}
