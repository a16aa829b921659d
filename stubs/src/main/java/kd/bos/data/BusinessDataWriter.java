/* Stand-in for the host platform's business data writer: saves (new rows get ids) and deletes rows of a type straight in the embedded database, without an operation. */
package kd.bos.data;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataWriter {

    /** Saves the entities and returns them. */
    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        SaveServiceHelper.save(Arrays.copyOf(dataEntities, dataEntities.length, DynamicObject[].class));
        return dataEntities;
    }

    public static void delete(MainEntityType type, Object[] pks) {
        DeleteServiceHelper.delete(type, pks);
    }
}
