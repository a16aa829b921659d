/*
 * Stand-in for the host platform's operation service: the class an operation's metadata names as
 * its "service" does the operation's work on its data entities inside the operation's
 * transaction; the entities it sets go on to the operation type's own work and the result.
 * The host (kd.bos.host.OperationEngine) calls init and invoke.
 */
package kd.bos.service.operation;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public abstract class EntityOperateService {
    /** The type the operation's entities are loaded with: here the whole entity. */
    protected DynamicObjectType subEntityType;
    private MainEntityType billEntityType;
    private OperateOption option;
    private DynamicObject[] dataEntities;

    protected void preparePropertys(List<String> fieldKeys) {
    }

    protected void executeOperate(DynamicObject[] dataEntities) {
    }

    public void init(MainEntityType type, OperateOption option, List<String> fieldKeys) {
        this.billEntityType = type;
        this.subEntityType = type;
        this.option = option;
        preparePropertys(fieldKeys);
    }

    public DynamicObject[] invoke(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
        executeOperate(dataEntities);
        return this.dataEntities;
    }

    public MainEntityType getBillEntityType() {
        return billEntityType;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }
}
