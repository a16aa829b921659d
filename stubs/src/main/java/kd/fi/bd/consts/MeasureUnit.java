/*
 * Stand-in for the finance base-data measure-unit rules: whether a unit (bd_measureunits) belongs
 * to a unit group. No unit, or no group to keep to, always matches.
 */
package kd.fi.bd.consts;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MeasureUnit {

    public static boolean matchGroup(long unitId, long groupId) {
        if (unitId == 0 || groupId == 0) {
            return true;
        }
        DynamicObject unit = QueryServiceHelper.queryOne("bd_measureunits", "group",
                new QFilter("id", "=", unitId).toArray());
        return unit != null && unit.getLong("group") == groupId;
    }
}
