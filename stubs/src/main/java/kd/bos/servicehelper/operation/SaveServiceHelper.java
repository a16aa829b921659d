/* Stand-in for the host platform's save service: writes entities and their entries to the embedded database. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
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

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    /** Saves through the entity's save operation, its plug-ins and validators included. */
    public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityNumber, dataEntities, option);
    }
}
