/*
 * Parameter of the accounting platform's voucher services: voucher ids with their bill numbers, or
 * the vouchers by the type and id of the bill they were made from.
 */
package kd.fi.gl.voucher.dtxservice;

import java.util.List;
import java.util.Map;

import kd.bos.ext.fi.ai.Voucher;
import kd.bos.kdtx.common.Param;

public class VoucherIdsParam implements Param {

    private Map<Long, String> vchID2BillNo;
    private Map<String, List<Map<Long, Voucher>>> billtypeAndVoucher;

    public Map<Long, String> getVchID2BillNo() {
        return vchID2BillNo;
    }

    public void setVchID2BillNo(Map<Long, String> vchID2BillNo) {
        this.vchID2BillNo = vchID2BillNo;
    }

    public void setBilltypeAndVoucher(Map<String, List<Map<Long, Voucher>>> billtypeAndVoucher) {
        this.billtypeAndVoucher = billtypeAndVoucher;
    }
}
