/*
 * Stand-in for the host platform's ORM utility: clone makes a deep copy of an entity, its values,
 * references and entries; with clearPrimaryKeyValue the copy and its entries have no ids yet.
 */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public class OrmUtils {

    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        DynamicProperty pk = source.getDynamicObjectType().getPrimaryKey();
        for (IDataEntityProperty p : source.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            if (p instanceof DynamicCollectionProperty) {
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    copy.getDynamicObjectCollection(name).add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
                }
            } else if (p instanceof BasedataProp) {
                copy.set(name + "_id", source.get(name + "_id"));
            } else if (!(p == pk && clearPrimaryKeyValue)) {
                copy.set(name, source.get(name));
            }
        }
        return copy;
    }
}
