/*
 * The general ledger's bill parameters that several services read.
 */
package kd.fi.gl.business.service.common;

import kd.fi.bd.util.BillParamUtil;

public class BillParamService {

    /** Account-current entries are written off as their vouchers are booked (fi.gl.reciprocal.realtimewriteoff). */
    public static boolean isEnableRealTimeWriteOff() {
        return BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.reciprocal.realtimewriteoff", false);
    }
}
