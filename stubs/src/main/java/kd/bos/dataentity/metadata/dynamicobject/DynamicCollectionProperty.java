/*
 * Stand-in for the host platform's collection property: an entry (or a multi-select base-data
 * field) whose rows are DynamicObjects of the item type, stored in their own table.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicCollectionProperty extends DynamicProperty {
    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, DynamicObjectType itemType, String table) {
        super(name, DynamicObjectCollection.class, table);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    protected DynamicProperty copy() {
        return new DynamicCollectionProperty(getName(), itemType, getAlias());
    }
}
