/* Stand-in for the host platform's business-data reader: fills the base-data fields of entities. */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {

    public static void loadRefence(DynamicObject[] dataEntities, DynamicObjectType type) {
        BusinessDataServiceHelper.loadRefence(dataEntities, type);
    }
}
