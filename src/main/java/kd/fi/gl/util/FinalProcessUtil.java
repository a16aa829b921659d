/*
 * Helpers of the period-end processing schemes: messages that name the scheme's org and book
 * type, the vouchers a scheme generated (gl_voucherrelation), and the common-assist values of a
 * scheme's entries.
 */
package kd.fi.gl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class FinalProcessUtil {

    private FinalProcessUtil() {
    }

    /** "org name-book type name：message", with the book type under the scheme's key bookKey. */
    public static String formatOrgBookMessage(DynamicObject scheme, String bookKey, String message) {
        return String.format("%s-%s：%s", scheme.getString("org.name"), scheme.getString(bookKey + ".name"), message);
    }

    /** The org and book message, led by the scheme's number. */
    public static String formatMessage(DynamicObject scheme, String bookKey, String message) {
        return scheme.getString("number") + " " + formatOrgBookMessage(scheme, bookKey, message);
    }

    /** True when the scheme generated a voucher in the period or a later one. */
    public static boolean isExistVchAfterCurPeriod(Long schemeId, long curPeriodId) {
        return schemeId != null && QueryServiceHelper.exists("gl_voucherrelation",
                new QFilter[]{new QFilter("srcentity", "=", schemeId), new QFilter("period", ">=", curPeriodId)});
    }

    /** True when common assists are on and an entry carries a common-assist value that is not a leaf. */
    public static boolean isComAssistExistsNoLeaf(ExtendedDataEntity dataEntity) {
        if (!CommonAssistUtil.isCommonAssistEnabled()) {
            return false;
        }
        for (DynamicObject entry : dataEntity.getDataEntity().getDynamicObjectCollection("autotransentry")) {
            for (int i = 1; entry.containsProperty(CommonAssistUtil.getComassistField(i)); i++) {
                DynamicObject value = entry.getDynamicObject(CommonAssistUtil.getComassistField(i));
                if (value != null && !value.getBoolean("isleaf")) {
                    return true;
                }
            }
        }
        return false;
    }
}
