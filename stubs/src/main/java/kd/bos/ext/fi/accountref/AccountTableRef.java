/* Stand-in for the finance base's account-table reference: an old account table, the new one, and the new account of each old account (by master id). */
package kd.bos.ext.fi.accountref;

import java.util.Map;

public class AccountTableRef {
    private final long oldTableId;
    private final long newTableId;
    private final Map<Long, Long> accountRef;

    public AccountTableRef(long oldTableId, long newTableId, Map<Long, Long> accountRef) {
        this.oldTableId = oldTableId;
        this.newTableId = newTableId;
        this.accountRef = accountRef;
    }

    public long getOldTableId() {
        return oldTableId;
    }

    public long getNewTableId() {
        return newTableId;
    }

    /** The new account of the old account's master id, or null. */
    public Long getNewAccountId(long oldAccountMasterId) {
        return accountRef.get(oldAccountMasterId);
    }
}
