/*
 * Stand-in for the accounting platform's (FAH) write-back of voucher operations to the business
 * bills the vouchers came from. The bills are found in the heterogeneous relations
 * (t_gl_isomerismrelation); the write-back is printed.
 */
package kd.bos.ext.fi.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DapVoucherUtil {

    /** Bill type -> one map per source bill: bill id -> its voucher. */
    public static Map<String, List<Map<Long, Voucher>>> getBilltypeAndVoucher(Map<Long, String> vchId2BillNo) {
        Map<String, List<Map<Long, Voucher>>> result = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_isomerismrelation", "voucherid,srcbilltype,srcbillid",
                new QFilter("voucherid", "in", vchId2BillNo.keySet()).toArray())) {
            Map<Long, Voucher> bill = new HashMap<>(1);
            bill.put(row.getLong("srcbillid"), new Voucher(row.getLong("voucherid"), vchId2BillNo.get(row.getLong("voucherid"))));
            result.computeIfAbsent(row.getString("srcbilltype"), k -> new ArrayList<>()).add(bill);
        }
        return result;
    }

    public static void dapWriteBack(VoucherOperation operation, Map<Long, String> vchId2BillNo) {
        LogFactory.getLog(DapVoucherUtil.class).info("fah write-back {}: {}", operation, getBilltypeAndVoucher(vchId2BillNo));
    }
}
