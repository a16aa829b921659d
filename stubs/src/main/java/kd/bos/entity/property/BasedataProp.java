/*
 * Stand-in for the host platform's base-data property: a field that holds the referenced
 * DynamicObject; its id is stored in the column and read as "<name>_id".
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId, String alias) {
        super(name, DynamicObject.class, alias);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    @Override
    protected DynamicProperty copy() {
        return new BasedataProp(getName(), baseEntityId, getAlias());
    }
}
