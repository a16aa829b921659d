/* Stand-in for the host platform's business data service: whole entities, with their entries, loaded from the embedded database. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Orm.load(type, pks);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        Object[] pks = QueryServiceHelper.queryPrimaryKeys(entityName, filters, orderBy, -1).toArray();
        return Orm.load(EntityMetadataCache.getDataEntityType(entityName), pks);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(pk, EntityMetadataCache.getDataEntityType(entityName));
    }

    /** The first entity that the filters find, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        DynamicObject[] found = Orm.load(type, new Object[]{pk});
        return found.length == 0 ? null : found[0];
    }

    /** The entities by pk, as the database holds them now (the stand-in's cache is the database itself). */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject o : Orm.load(EntityMetadataCache.getDataEntityType(entityName), pks)) {
            result.put(o.getPkValue(), o);
        }
        return result;
    }

    /** The given fields of the entities that pass the filters (null: all), by pk. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject o : load(entityName, selectProperties, filters)) {
            result.put(o.getPkValue(), o);
        }
        return result;
    }

    /** The entities that pass the filters, by pk. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters);
    }

    /** The first entity that passes the filters, or null. */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, "id,number,name,masterid", filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingleFromCache(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    /** Fills the base-data fields of the entities with the referenced entities, as the database holds them. */
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        loadRefence(java.util.Arrays.copyOf(dataEntities, dataEntities.length, DynamicObject[].class), type);
    }

    public static void loadRefence(DynamicObject[] dataEntities, DynamicObjectType type) {
        for (DynamicObject o : dataEntities) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof BasedataProp) {
                    o.get(p.getName());
                }
            }
        }
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** A new entity; the stand-in has no default values to fill in, so it is the plain new entity. */
    public static DynamicObject newDynamicObject(String entityName, boolean setDefaultValue, OperateOption option) {
        return newDynamicObject(entityName);
    }

    /** Drops the entity's cached rows; the stand-in's cache is the database itself, so nothing is held. */
    public static void removeCache(DynamicObjectType type) {
    }
}
