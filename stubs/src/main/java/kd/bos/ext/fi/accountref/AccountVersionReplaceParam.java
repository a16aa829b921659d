/*
 * Stand-in for the finance base's request to replace an account by its version in force: the org,
 * the account's master id, the account table it comes from and the one in force, the date it must
 * be valid at (null: the period's end date), the period, the book type and the old account.
 */
package kd.bos.ext.fi.accountref;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class AccountVersionReplaceParam {
    private final long masterId;
    private final long accountTableId;
    private final long curAccountTableId;
    private final Date date;
    private final DynamicObject period;
    private final DynamicObject account;

    public AccountVersionReplaceParam(long orgId, long masterId, long accountTableId, long curAccountTableId, Date date,
            DynamicObject period, long bookTypeId, DynamicObject account, long assgrpId) {
        this.masterId = masterId;
        this.accountTableId = accountTableId;
        this.curAccountTableId = curAccountTableId;
        this.date = date;
        this.period = period;
        this.account = account;
    }

    /** The default assist values for the replacing account; the stand-in keeps none. */
    public AssGrpDefaultVal getAssgrpDefVal() {
        return null;
    }

    /** Whether the request comes from editing a voucher; the stand-in replaces alike either way. */
    public void setIsFromVoucherEdit(boolean fromVoucherEdit) {
    }

    long getMasterId() {
        return masterId;
    }

    boolean isCrossTable() {
        return accountTableId != curAccountTableId;
    }

    long getCurAccountTableId() {
        return curAccountTableId;
    }

    Date getValidDate() {
        return date != null || period == null ? date : period.getDate("enddate");
    }

    DynamicObject getAccount() {
        return account;
    }
}
