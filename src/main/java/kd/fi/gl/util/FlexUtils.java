/*
 * Assist groups (gl_assist): saves sets of assist values, each once, through the flex service, and
 * hands back their ids.
 */
package kd.fi.gl.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.flex.FlexService;

public class FlexUtils {

    /** The id of the assist group of each value set (0 for an empty one); keepEmpty saves empty sets too. */
    public static Map<Map<String, Object>, Long> batchSaveFlexData(Collection<Map<String, Object>> valueSets, boolean keepEmpty) {
        MainEntityType assist = EntityMetadataCache.getDataEntityType("gl_assist");
        Map<Map<String, Object>, Long> ids = new HashMap<>(valueSets.size());
        for (Map<String, Object> values : valueSets) {
            ids.put(values, values.isEmpty() && !keepEmpty ? 0L : FlexService.saveFlexData(assist, new FlexEntireData(values)));
        }
        return ids;
    }
}
