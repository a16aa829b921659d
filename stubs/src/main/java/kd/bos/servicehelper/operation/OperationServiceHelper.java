/* Stand-in for the host platform's operation service: runs an entity's operation as a button would (see kd.bos.host.OperationEngine). */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationEngine;

public class OperationServiceHelper {

    /** Runs the operation on the given pks, or on the given DynamicObjects. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] dataEntitiesOrPks,
            OperateOption option) {
        return OperationEngine.execute(operationKey, entityNumber, dataEntitiesOrPks, option);
    }
}
