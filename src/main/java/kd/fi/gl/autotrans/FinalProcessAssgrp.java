/*
 * The dimension values that a period-end scheme row set (gl_finalprocess_assgrp's entry rows): for
 * each dimension's flex field, the values chosen.
 */
package kd.fi.gl.autotrans;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FinalProcessAssgrp {
    private final Map<String, FlexValues> flex2values = new LinkedHashMap<>();

    /** The values of the rows, one dimension a row (comma-separated values); null when there are no rows. */
    public static FinalProcessAssgrp create(DynamicObjectCollection rows) {
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        FinalProcessAssgrp assgrp = new FinalProcessAssgrp();
        for (DynamicObject row : rows) {
            String values = row.getString("value");
            assgrp.flex2values.put(row.getString("fieldname.flexfield"), values == null || values.trim().isEmpty()
                    ? null : new FlexValues(new HashSet<>(Arrays.asList(values.trim().split("\\s*,\\s*")))));
        }
        return assgrp;
    }

    /** Flex field to its values; null values for a dimension without any. */
    public Map<String, FlexValues> getFlex2values() {
        return flex2values;
    }

    public static class FlexValues {
        private final Set<Object> values;

        FlexValues(Set<Object> values) {
            this.values = values;
        }

        public Set<Object> getValues() {
            return values;
        }
    }
}
