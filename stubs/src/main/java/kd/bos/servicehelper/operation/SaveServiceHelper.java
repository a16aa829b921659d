/* Stand-in for the host platform's save service: writes entities and their entries to the embedded database. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.host.Orm;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        try (TXHandle tx = TX.required()) {
            Orm.save(dataEntities);
        }
        return dataEntities;
    }
}
