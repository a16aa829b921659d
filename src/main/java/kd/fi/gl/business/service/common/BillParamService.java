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

    /** How often closing asks a linked tenant for its closing job's result (fi.gl.closeperiod.result.pollcount). */
    public static int getClosePeriodResultPollCount() {
        return BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.closeperiod.result.pollcount", 30);
    }
}
