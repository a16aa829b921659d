/*
 * Per-thread voucher operation flags. The edit flag says whether the current save comes from
 * editing a voucher on its form (the operation's edit_action option); it is set by the validator
 * before the checks that depend on it read it back.
 */
package kd.fi.gl.common;

public class VoucherOpOption {
    private static final ThreadLocal<Boolean> EDIT_ACTION = ThreadLocal.withInitial(() -> Boolean.FALSE);

    public static void setEditAction(boolean editAction) {
        EDIT_ACTION.set(editAction);
    }

    public static boolean isEditAction() {
        return EDIT_ACTION.get();
    }
}
