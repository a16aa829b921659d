/*
 * Assist groups (gl_assist): saves sets of assist values, each once, and hands back their ids.
 */
package kd.fi.gl.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FlexUtils {

    /** The id of the assist group of each value set (0 for an empty one); keepEmpty saves empty sets too. */
    public static Map<Map<String, Object>, Long> batchSaveFlexData(Collection<Map<String, Object>> valueSets, boolean keepEmpty) {
        Map<Map<String, Object>, Long> ids = new HashMap<>(valueSets.size());
        for (Map<String, Object> values : valueSets) {
            if (values.isEmpty() && !keepEmpty) {
                ids.put(values, 0L);
                continue;
            }
            String json = JSON.toJSONString(new TreeMap<>(values));
            DynamicObject group = QueryServiceHelper.queryOne("gl_assist", "id", new QFilter("value", "=", json).toArray());
            if (group == null) {
                group = BusinessDataServiceHelper.newDynamicObject("gl_assist");
                group.set("value", json);
                SaveServiceHelper.save(new DynamicObject[] {group});
            }
            ids.put(values, group.getLong("id"));
        }
        return ids;
    }
}
