/*
 * Holds shared locks for voucher operations and releases them together. Each require method builds
 * a key, takes the lock at most once per key through holder.computeIfAbsent, and reports whether
 * that lock is held. The caller must call close(), usually through try-with-resources, which
 * releases every stored lock and empties the map so the instance can be reused.
 */
package kd.fi.gl.voucher.lock;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.lock.ShareLockResult;
import kd.bos.ext.fi.lock.ShareLockService;
import kd.bos.ext.fi.operation.closeperiod.lock.ClosePeriodLockService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.lock.AccountTableReadWriteLockService;

/**
 *
 * 凭证相关操作的共享锁
 * ❗❕❕注意：使用此锁需要自行释放锁！close()时才会释放锁❗❕❕
 *
 */
public class VoucherOperationShareLock implements AutoCloseable {

    private final static Log LOG = LogFactory.getLog(VoucherOperationShareLock.class);

    /**
     * Maps each lock key to the result of its first attempt, failures included. A later call with
     * the same key returns the stored result and never asks for the lock again.
     */
    private final Map<String, ShareLockResult> holder = new ConcurrentHashMap<>(2);
    private final AccountTableReadWriteLockService accountTableReadWriteLockService = BDGLServiceFactory.getService(AccountTableReadWriteLockService.class);

    /**
     * 获取凭证编制与月结的互斥锁(共享)
     * 注意：此锁不会自动释放❗需要手动调用close()
     * @see VoucherOperationShareLock#close()
     * @param org 组织
     * @param book 账簿
     * @return 加锁成功=true, 加锁失败=false
     */
    public boolean requireCloseLock(long org, long book) {
        // Two calls for the same org and book take the close lock only once. If the first attempt
        // failed, the stored failed result is returned again.
        return holder.computeIfAbsent(ClosePeriodLockService.getLockKey("gl", org, book),
                k -> ShareLockService.requireLock(k, true, 600))
                .isLocked();
    }


    /**
     * key - 会计主体账号表改变 - 组织ID - 核算账号表ID
     * @param org 组织id
     * @param accountTable 核算账簿Id
     * @return 锁key
     */
    String getAccountChangedLockKey(long org, long accountTable) {
        // For example, org 1 and account table 2 give "AccountChange-1-2".
        return StringUtils.join(new Object[]{"AccountChange", org, accountTable}, "-");
    }

    /**
     * 核算账簿配置锁
     * @param org 组织id
     * @param accountTable 核算账簿Id
     * @return 加锁成功=true, 加锁失败=false
     */
    public boolean requireAccountLock(long org, long accountTable) {
        // Uses the same share-lock call and caching as requireCloseLock, but with the key built by
        // getAccountChangedLockKey.
        return holder.computeIfAbsent(getAccountChangedLockKey(org, accountTable),
                k -> ShareLockService.requireLock(k, true, 600))
                .isLocked();
    }

    /**
     * 获取账簿的读锁(共享)
     * @param ctsyAccountTable 账簿ID
     * @return 加锁成功=true, 加锁失败=false
     */
    public boolean requireCtsyAccountTableLock(long ctsyAccountTable) {
        // The prefix keeps this read lock's key apart from the other keys in holder, for example
        // "CtsyAccountTableLock5". The lock itself comes from the account-table read/write lock
        // service, not from ShareLockService.
        return holder.computeIfAbsent("CtsyAccountTableLock" + ctsyAccountTable,
                k -> accountTableReadWriteLockService.tryReadLock(ctsyAccountTable))
                .isLocked();
    }

    @Override
    public void close() {
        // Nothing was ever stored, so there is nothing to release.
        if (holder.isEmpty()) {
            return;
        }
        try {
            Collection<ShareLockResult> values = holder.values();
            for (ShareLockResult value : values) {
                // Each result is closed on its own, so one failed release is logged and does not
                // stop the others. Results whose lock failed are closed as well.
                try {
                    value.close();
                } catch (Exception e) {
                    LOG.error("Share lock release failed: " + value.getKey(), e);
                }
            }
        } finally {
            // Runs even if the loop throws, so a reused instance starts with no stored locks.
            holder.clear();
        }
    }
}
