/*
 * Stand-in for the finance base-data module's descriptive-flex utilities: the descriptive
 * dimensions (entity bd_descflextype: flex field key, name, value source) read from the embedded
 * database.
 */
package kd.fi.bd.util;

import java.util.Map;

import kd.bos.entity.flex.FlexProperty;

public class DescFlexUtils {
    private static final String ENTITY = "bd_descflextype";

    public static Map<String, Long> getAllFlexFieldIdMap() {
        return FlexUtils.flexFieldIds(ENTITY);
    }

    public static Map<String, FlexProperty> batchGetFlexProperty(String[] flexFields) {
        return FlexUtils.flexProperties(ENTITY, flexFields);
    }
}
