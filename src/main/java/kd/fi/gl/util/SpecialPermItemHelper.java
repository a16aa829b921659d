/*
 * Special permission items of the general ledger (gl_specialpermitem): an enabled item puts its
 * operation under control, and only the users it lists hold it.
 */
package kd.fi.gl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public final class SpecialPermItemHelper {
    private static final SpecialPermItemHelper INSTANCE = new SpecialPermItemHelper();

    private SpecialPermItemHelper() {
    }

    public static SpecialPermItemHelper getInstance() {
        return INSTANCE;
    }

    /** The enabled item of the application and number (null: any), or null when none is enabled. */
    public DynamicObject getActivePermController(String appId, String number) {
        QFilter filter = new QFilter("enable", "=", "1");
        if (number != null) {
            filter.and(new QFilter("number", "=", number));
        }
        return QueryServiceHelper.queryOne("gl_specialpermitem", "id,number", filter.toArray());
    }

    public boolean checkUserHasTheSpecialPermItem(Long userId, String permItemId) {
        DynamicObject item = BusinessDataServiceHelper.loadSingle(Long.valueOf(permItemId), "gl_specialpermitem");
        return item != null && item.getDynamicObjectCollection("users").stream()
                .anyMatch(user -> user.getLong("fbasedataid_id") == userId);
    }
}
