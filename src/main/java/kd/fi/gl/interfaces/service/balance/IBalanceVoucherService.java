/*
 * The balance state that voucher operations must respect: whether a balance recalculation is
 * running on an org's book of a book type (set when it starts, cleared with period 0 when it
 * ends), and by whom.
 */
package kd.fi.gl.interfaces.service.balance;

import java.util.Optional;

public interface IBalanceVoucherService {

    /** Records a recalculation of the book from the current user; period 0 records its end. */
    void setCalculatingInfo(long orgId, long bookTypeId, long periodId);

    /** The recalculation running on the book that covers the period, if any. */
    Optional<CalculatingInfo> getCalculatingInfo(long orgId, long bookTypeId, long periodId);

    /** Who recalculates, and from which period (GLUtil.MAX_PERIOD: the whole book). */
    class CalculatingInfo {
        private final long userId;
        private final long periodId;

        public CalculatingInfo(long userId, long periodId) {
            this.userId = userId;
            this.periodId = periodId;
        }

        public long getUserId() {
            return userId;
        }

        public long getPeriodId() {
            return periodId;
        }
    }
}
