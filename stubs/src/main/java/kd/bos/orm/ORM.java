/* Stand-in for the host platform's ORM facade: unique ids for new rows of an entity. */
package kd.bos.orm;

import kd.bos.db.DB;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(DynamicObjectType type, int count) {
        return DB.genLongIds(type.getAlias(), count);
    }
}
