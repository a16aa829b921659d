/*
 * Stand-in for the finance base-data module's flex utilities: the accounting dimensions (entity
 * bd_asstacttype: flex field key, name, value source) read from the embedded database.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.AssistFilterEntry;

public class FlexUtils {
    private static final String ENTITY = "bd_asstacttype";

    /** Flex field key to the dimension's id, for every dimension. */
    public static Map<String, Long> getAllFlexFieldIdMap() {
        return flexFieldIds(ENTITY);
    }

    /** The properties of the given flex fields, by flex field key; unknown keys are left out. */
    public static Map<String, FlexProperty> batchGetFlexProperty(String[] flexFields) {
        return flexProperties(ENTITY, flexFields);
    }

    static Map<String, Long> flexFieldIds(String entity) {
        Map<String, Long> ids = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,flexfield", null)) {
            ids.put(row.getString("flexfield"), row.getLong("id"));
        }
        return ids;
    }

    static Map<String, FlexProperty> flexProperties(String entity, String[] flexFields) {
        Map<String, FlexProperty> properties = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "flexfield,name,valuesource",
                new QFilter[]{new QFilter("flexfield", "in", flexFields)})) {
            properties.put(row.getString("flexfield"), new FlexProperty(row.getString("flexfield"),
                    row.getString("name"), row.getString("valuesource")));
        }
        return properties;
    }

    /** One assist filter per flex field, keeping the values given. */
    public static List<AssistFilterEntry> loadAssistFilterInfo(Map<String, Set<Object>> flexValues) {
        List<AssistFilterEntry> entries = new ArrayList<>(flexValues.size());
        flexValues.forEach((flexField, values) -> entries.add(new AssistFilterEntry(flexField, values)));
        return entries;
    }
}
