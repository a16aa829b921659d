/*
 * Keeps the running balance recalculations in the application cache, one per org and book type.
 */
package kd.fi.gl.business.service.balance;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.fi.gl.interfaces.service.balance.IBalanceVoucherService;
import kd.fi.gl.util.GLUtil;

public class BalanceVoucherServiceImpl implements IBalanceVoucherService {
    /**
     * Keyed by org and book type, as "orgId_bookTypeId": org 100 with book type 7 gives "100_7".
     * The concurrent map lets calls on different threads set and read entries without locking.
     */
    private final Map<String, CalculatingInfo> calculating = new ConcurrentHashMap<>();

    @Override
    public void setCalculatingInfo(long orgId, long bookTypeId, long periodId) {
        // A period id of 0 removes the book's entry instead of storing one.
        if (periodId == 0L) {
            calculating.remove(orgId + "_" + bookTypeId);
        } else {
            // Stores the current user and the period; a later call for the same book replaces the
            // earlier entry.
            calculating.put(orgId + "_" + bookTypeId, new CalculatingInfo(RequestContext.get().getCurrUserId(), periodId));
        }
    }

    @Override
    public Optional<CalculatingInfo> getCalculatingInfo(long orgId, long bookTypeId, long periodId) {
        // Reports the book's entry only if it is marked GLUtil.MAX_PERIOD or its period is at or
        // before the one asked. For example, a stored period 5 is hidden from a query for period 4
        // and shown for periods 5 and 6.
        return Optional.ofNullable(calculating.get(orgId + "_" + bookTypeId))
                .filter(info -> info.getPeriodId() == GLUtil.MAX_PERIOD || info.getPeriodId() <= periodId);
    }
}
