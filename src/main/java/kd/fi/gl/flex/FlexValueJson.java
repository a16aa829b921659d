/*
 * The value JSON of a flex field group, e.g. {"f000001":1001,"f000002":"text"}: flex field key to
 * value. Whole numbers are base-data ids and come back as Long; other values keep their JSON type.
 * Blank text is an empty group.
 */
package kd.fi.gl.flex;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public class FlexValueJson {
    private final Map<String, Object> valueMap = new LinkedHashMap<>();

    public FlexValueJson(String json) {
        if (json == null || json.trim().isEmpty()) {
            return;
        }
        JSONObject values = JSON.parseObject(json, Feature.OrderedField);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object value = e.getValue();
            if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                value = ((Number) value).longValue();
            }
            valueMap.put(e.getKey(), value);
        }
    }

    public Map<String, Object> getValueMap() {
        return valueMap;
    }
}
