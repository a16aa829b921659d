/* Stand-in for the host platform's business data writer: saves entities of a type straight to the embedded database (new rows get ids), without an operation. */
package kd.bos.data;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataWriter {

    public static void save(DynamicObjectType type, Object[] dataEntities) {
        SaveServiceHelper.save(Arrays.copyOf(dataEntities, dataEntities.length, DynamicObject[].class));
    }
}
