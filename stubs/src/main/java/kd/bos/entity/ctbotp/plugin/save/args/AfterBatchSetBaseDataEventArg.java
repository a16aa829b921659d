/* Stand-in for the event argument after the conversion set the targets' base data: the carried data and the target bills. */
package kd.bos.entity.ctbotp.plugin.save.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.CtDataEntity;

public class AfterBatchSetBaseDataEventArg {
    private final List<CtDataEntity> ctDataEntities;
    private final List<DynamicObject> dynamicObjects;

    public AfterBatchSetBaseDataEventArg(List<CtDataEntity> ctDataEntities, List<DynamicObject> dynamicObjects) {
        this.ctDataEntities = ctDataEntities;
        this.dynamicObjects = dynamicObjects;
    }

    public List<CtDataEntity> getCtDataEntities() {
        return ctDataEntities;
    }

    public List<DynamicObject> getDynamicObjects() {
        return dynamicObjects;
    }
}
