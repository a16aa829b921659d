/*
 * A voucher action that sets one status field to its value and, where it has them, names the
 * current user and the time in the voucher's fields for who did it and when (a user already
 * named there is kept); undo makes the action that sets it back and clears them.
 */
package kd.fi.gl.voucher;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.constant.GLField;

public class VoucherStatusService implements IVoucherService {

    private final String field;
    private final Object value;
    private final String userField;
    private final String timeField;

    public VoucherStatusService(String field, Object value, String userField, String timeField) {
        this.field = field;
        this.value = value;
        this.userField = userField;
        this.timeField = timeField;
    }

    /** The action that undoes one: sets the field back to the value and clears who did it and when. */
    public static IVoucherService undo(String field, Object value, String userField, String timeField) {
        return voucher -> {
            voucher.set(field, value);
            voucher.set(userField, null);
            voucher.set(GLField.id_(userField), 0L);
            if (timeField != null) {
                voucher.set(timeField, null);
            }
        };
    }

    @Override
    public void execute(DynamicObject voucher) {
        voucher.set(field, value);
        if (userField != null && voucher.getLong(GLField.id_(userField)) == 0L) {
            voucher.set(userField, RequestContext.get().getCurrUserId());
            if (timeField != null) {
                voucher.set(timeField, new Date());
            }
        }
    }
}
