/*
 * The common-assist switches: common assists are used only when the general ledger's bill
 * parameter fi.gl.commonassist.enable is on (off by default), and an org's book of a book type has
 * them when its common-assist entry has rows.
 */
package kd.fi.gl.util;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.comassist.model.ComAssistTable;

public final class CommonAssistUtil {

    private CommonAssistUtil() {
    }

    public static boolean isCommonAssistEnabled() {
        return BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.commonassist.enable", false);
    }

    public static boolean existCommonAssist(long orgId, Long bookTypeId) {
        return isCommonAssistEnabled() && !ComAssistTable.load(orgId, bookTypeId).getCommonAssists().isEmpty();
    }

    /** The entry field of the common assist in slot index (1, 2, ...). */
    public static String getComassistField(int index) {
        return "comassist" + index;
    }

    /** Whether the entity's rows carry a master id (versioned base data). */
    public static boolean hasMasteridProp(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber).getProperty("masterid") != null;
    }
}
