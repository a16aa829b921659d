/* Stand-in for the host platform's flex (assist-group) data: dimension values by flex field, and the id of the stored combination. */
package kd.bos.entity.flex;

import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

public class FlexEntireData {
    private final Map<String, Object> values;
    private long id;

    public FlexEntireData(Map<String, Object> values) {
        this.values = new TreeMap<>(values);
    }

    /** The values as one text, the same for the same combination (flex fields in order). */
    public String concatFlexData() {
        return JSON.toJSONString(values);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
