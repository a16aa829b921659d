/*
 * The context of a balance calculation on this thread, open from create until close: whether the
 * balances of account-table versions are updated along (on unless set off).
 */
package kd.fi.gl.balcal;

public final class BalanceCalcContext implements AutoCloseable {
    private static final ThreadLocal<BalanceCalcContext> CURRENT = new ThreadLocal<>();

    private boolean updateVerBalance = true;

    private BalanceCalcContext() {
    }

    public static BalanceCalcContext create() {
        BalanceCalcContext ctx = new BalanceCalcContext();
        CURRENT.set(ctx);
        return ctx;
    }

    /** The open context of this thread, or null. */
    public static BalanceCalcContext get() {
        return CURRENT.get();
    }

    public void setUpdateVerBalance(boolean updateVerBalance) {
        this.updateVerBalance = updateVerBalance;
    }

    @Override
    public void close() {
        CURRENT.remove();
    }
}
