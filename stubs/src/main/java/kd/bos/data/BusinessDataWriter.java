/* Stand-in for the host platform's low-level data writer: saves the entities' rows as they are, without an operation. */
package kd.bos.data;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Orm;

public class BusinessDataWriter {

    /** Saves the entities and returns them. */
    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        Orm.save(Arrays.copyOf(dataEntities, dataEntities.length, DynamicObject[].class));
        return dataEntities;
    }
}
