/*
 * Stand-in for the host platform's DynamicObject: values held by property name, typed by its
 * DynamicObjectType. A base-data field holds the referenced DynamicObject, loaded from the database
 * when first read, and its id is read and set as "<name>_id"; an entry is a DynamicObjectCollection.
 * A dotted name ("org.number") reads through references. Getting an unknown property fails.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.Orm;
import kd.bos.host.Values;

/**
 * Keeps field values in one map by property name and base-data ids in another, so a reference can
 * be set by id alone and is loaded from the database through Orm on its first read. Setting an id
 * that differs from the cached reference's drops that reference. Unset simple fields read as their
 * type's default, entries start empty on first read, and each successful set marks the field
 * changed in the entity state.
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Object> refIds = new HashMap<>();
    private final DataEntityState state;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.state = new BoolDataEntityState(type);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    @Override
    public Object getPkValue() {
        DynamicProperty pk = type.getPrimaryKey();
        if (pk != null) {
            return get(pk.getName());
        }
        return type.getProperty("id") == null ? null : get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || baseOfId(name) != null;
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            BasedataProp base = baseOfId(name);
            if (base != null) {
                Object id = refIds.get(base.getName());
                return id == null ? Values.defaultValue(base.getComplexType().getPrimaryKey().getPropertyType()) : id;
            }
            int dot = name.indexOf('.');
            if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
                Object head = get(name.substring(0, dot));
                return head == null ? null : ((DynamicObject) head).get(name.substring(dot + 1));
            }
            throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
        }
        String key = p.getName();
        if (p instanceof BasedataProp) {
            DynamicObject ref = (DynamicObject) values.get(key);
            Object id = refIds.get(key);
            if (ref == null && id != null && !isEmptyId(id)) {
                ref = Orm.loadReference((BasedataProp) p, id);
                values.put(key, ref);
            }
            return ref;
        }
        if (p instanceof DynamicCollectionProperty) {
            return values.computeIfAbsent(key, k -> new DynamicObjectCollection(
                    ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), this));
        }
        if (!values.containsKey(key)) {
            return Values.defaultValue(p.getPropertyType());
        }
        return values.get(key);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            BasedataProp base = baseOfId(name);
            if (base == null) {
                throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
            }
            DynamicObject ref = (DynamicObject) values.get(base.getName());
            if (ref != null && !String.valueOf(ref.getPkValue()).equals(String.valueOf(value))) {
                values.remove(base.getName());
            }
            refIds.put(base.getName(), value);
            state.changed(base);
            return;
        }
        String key = p.getName();
        if (p instanceof BasedataProp) {
            if (value instanceof DynamicObject) {
                values.put(key, value);
                refIds.put(key, ((DynamicObject) value).getPkValue());
            } else {
                values.remove(key);
                refIds.put(key, value);
            }
        } else if (p instanceof DynamicCollectionProperty) {
            values.put(key, value);
        } else {
            values.put(key, Values.convert(value, p.getPropertyType()));
        }
        state.changed(p);
    }

    public long getLong(String name) {
        Long v = Values.toLong(get(name));
        return v == null ? 0L : v;
    }

    public int getInt(String name) {
        Integer v = Values.toInteger(get(name));
        return v == null ? 0 : v;
    }

    public String getString(String name) {
        return Values.toStringValue(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toBigDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        Boolean v = Values.toBoolean(get(name));
        return v != null && v;
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public ILocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    private BasedataProp baseOfId(String name) {
        if (name.toLowerCase().endsWith("_id")) {
            DynamicProperty p = type.getProperty(name.substring(0, name.length() - 3));
            if (p instanceof BasedataProp) {
                return (BasedataProp) p;
            }
        }
        return null;
    }

    /**
     * A blank id or a numeric zero counts as no reference, so get returns null instead of loading
     * one.
     */
    private static boolean isEmptyId(Object id) {
        return id.toString().trim().isEmpty() || (id instanceof Number && ((Number) id).longValue() == 0L);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
