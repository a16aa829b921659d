/*
 * The cash-flow statuses of a voucher (mainstatus, suppstatus) as the save validation sets them:
 * "0" (or blank) means the voucher needs no cash-flow item; "1", "2", "3" and "a", "b", "c" mean
 * items can be specified (none yet, unbalanced, balanced).
 */
package kd.fi.gl.common;

public final class CashflowStatus {

    private CashflowStatus() {
    }

    /** Whether a voucher with this status can be given cash-flow items. */
    public static boolean isCashFlowSpecifiable(String status) {
        return status != null && !status.trim().isEmpty() && !"0".equals(status.trim());
    }
}
