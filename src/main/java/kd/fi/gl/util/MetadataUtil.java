/*
 * Reads entity metadata for messages: the name a field of an entity is shown under.
 */
package kd.fi.gl.util;

import kd.bos.entity.EntityMetadataCache;

public class MetadataUtil {

    private MetadataUtil() {
    }

    public static String getDisplayName(String entityNumber, String field) {
        return EntityMetadataCache.getDataEntityType(entityNumber).getProperty(field).getDisplayName().getLocaleValue();
    }
}
