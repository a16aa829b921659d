/* Stand-in for the host platform's property interface: the name, column and type of one field of a DynamicObjectType. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {
    String getName();

    /** The database column of the field, or the table for a collection. */
    String getAlias();

    Class<?> getPropertyType();

    DynamicObjectType getParent();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
