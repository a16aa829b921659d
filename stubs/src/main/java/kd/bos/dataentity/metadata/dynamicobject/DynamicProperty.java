/*
 * Stand-in for the host platform's simple property: a field of a DynamicObjectType with its column
 * and value type. The base-data and collection properties extend it.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicProperty implements ISimpleProperty {
    private final String name;
    private final String alias;
    private final Class<?> propertyType;
    DynamicObjectType parent;
    private boolean dbIgnore;
    private LocaleString displayName;

    public DynamicProperty(String name, Class<?> propertyType, String alias) {
        this.name = name;
        this.propertyType = propertyType;
        this.alias = alias;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    /** The name the field is shown under: the metadata's, else its key. */
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public boolean isDbIgnore() {
        return dbIgnore || alias == null || alias.isEmpty();
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    /** The index of this property in its type. */
    public int getOrdinal() {
        return parent.getProperties().indexOf(this);
    }

    public Object getValueFast(Object dataEntity) {
        return getValue(dataEntity);
    }

    public void setValueFast(Object dataEntity, Object value) {
        setValue(dataEntity, value);
    }

    /** A copy of this property for another type. */
    protected DynamicProperty copy() {
        DynamicProperty p = new DynamicProperty(name, propertyType, alias);
        p.dbIgnore = dbIgnore;
        return p;
    }

    @Override
    public String toString() {
        return name;
    }
}
