/*
 * A typed view of a voucher header for voucher validation: its org, book type, period, booked
 * date and source type read from the voucher on each call, plus the local-set flag (whether the
 * org's local cash-flow setting applies on the booked date), which validation works out and keeps
 * here.
 */
package kd.fi.gl.voucher.validate;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.wrap.DynWrapper;

public class VchDynWrapper extends DynWrapper {
    private boolean localSet;

    public VchDynWrapper(DynamicObject vchDyn) {
        super(vchDyn);
    }

    public long getOrgId() {
        return getLong("org_id");
    }

    public long getBookTypeId() {
        return getLong("booktype_id");
    }

    public long getPeriodId() {
        return getLong("period_id");
    }

    public Date getBookedDate() {
        return getDate("bookeddate");
    }

    public String getSourceType() {
        return getString("sourcetype");
    }

    public long getId() {
        return getLong("id");
    }

    public Date getBizDate() {
        return getDate("bizdate");
    }

    public void setBizDate(Date bizDate) {
        set("bizdate", bizDate);
    }

    public boolean isReverse() {
        return getBoolean("isreverse");
    }

    public DynWrapper getPeriod() {
        return getDynWrapper("period");
    }

    public DynWrapper getVoucherType() {
        return getDynWrapper("vouchertype");
    }

    public long getVoucherTypeMasterId() {
        return getLong("vouchertype.masterid");
    }

    public long getLocCurId() {
        return getLong("localcur_id");
    }

    /** The amount precision of the voucher's local currency (0 without one). */
    public int getLocCurAmtPrecision() {
        DynamicObject localCur = getDynamicObject("localcur");
        return localCur == null ? 0 : localCur.getInt("amtprecision");
    }

    public boolean isLocalSet() {
        return localSet;
    }

    public void setLocalSet(boolean localSet) {
        this.localSet = localSet;
    }
}
