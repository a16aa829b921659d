/* Stand-in for the host platform's ORM facade: unique ids for new rows of an entity, and new entities. */
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(DynamicObjectType type, int count) {
        return DB.genLongIds(type.getAlias(), count);
    }

    public DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }
}
