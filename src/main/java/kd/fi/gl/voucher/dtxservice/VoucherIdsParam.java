/*
 * Parameter of the accounting platform's voucher services: voucher ids with their bill numbers.
 */
package kd.fi.gl.voucher.dtxservice;

import java.util.Map;

import kd.bos.kdtx.common.Param;

public class VoucherIdsParam implements Param {

    private Map<Long, String> vchID2BillNo;

    public Map<Long, String> getVchID2BillNo() {
        return vchID2BillNo;
    }

    public void setVchID2BillNo(Map<Long, String> vchID2BillNo) {
        this.vchID2BillNo = vchID2BillNo;
    }
}
