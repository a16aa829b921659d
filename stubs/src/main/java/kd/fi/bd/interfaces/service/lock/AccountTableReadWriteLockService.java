/* Stand-in for the finance base-data module's account-table lock service: the read (shared) lock of an account table. */
package kd.fi.bd.interfaces.service.lock;

import kd.bos.ext.fi.lock.ShareLockResult;

public interface AccountTableReadWriteLockService {

    ShareLockResult tryReadLock(long accountTableId);
}
