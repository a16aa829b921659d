/*
 * Stand-in for the host platform's dynamic type: a named list of properties with a table (alias)
 * and a primary key. Entities, their entries and query results all have one.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements Cloneable {
    private String name;
    private String alias;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private DynamicProperty primaryKey;
    /** For an entry type: the column that holds the parent's id. */
    private String parentColumn;
    private DynamicObjectType parent;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(DynamicProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    public String getParentColumn() {
        return parentColumn;
    }

    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }

    /** The type that holds this one as a collection, or null for a main type. */
    public DynamicObjectType getParent() {
        return parent;
    }

    public void registerProperty(DynamicProperty property) {
        property.parent = this;
        properties.add(property);
        if (property instanceof DynamicCollectionProperty) {
            ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType().parent = this;
        }
    }

    /** Registers a property kept in memory only (no column); its default is that of its type. */
    public DynamicProperty registerProperty(String name, Class<?> propertyType, Object defaultValue, boolean readOnly) {
        DynamicProperty property = new DynamicProperty(name, propertyType, null);
        registerProperty(property);
        return property;
    }

    /** The primary-key snapshots of a data entity of this type: null when it was not loaded from the database. */
    public PkSnapshotSet getPkSnapshot(DynamicObject dataEntity) {
        return dataEntity.getDataEntityState().getPkSnapshotSet();
    }

    /** Finds a property of this type or of its collections, by key. */
    public IDataEntityProperty findProperty(String key) {
        IDataEntityProperty p = properties.get(key);
        if (p != null) {
            return p;
        }
        int dot = key.indexOf('.');
        if (dot > 0 && properties.get(key.substring(0, dot)) instanceof DynamicCollectionProperty) {
            return ((DynamicCollectionProperty) properties.get(key.substring(0, dot)))
                    .getDynamicCollectionItemPropertyType().findProperty(key.substring(dot + 1));
        }
        for (IDataEntityProperty c : properties) {
            if (c instanceof DynamicCollectionProperty) {
                p = ((DynamicCollectionProperty) c).getDynamicCollectionItemPropertyType().findProperty(key);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        for (IDataEntityProperty p : properties) {
            DynamicProperty c = ((DynamicProperty) p).copy();
            c.parent = copy;
            copy.properties.add(c);
            if (p == primaryKey) {
                copy.primaryKey = c;
            }
        }
        return copy;
    }

    @Override
    public String toString() {
        return name;
    }
}
