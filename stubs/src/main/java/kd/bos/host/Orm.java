/*
 * Part of the host stand-in: the ORM over the embedded database. Entity queries (property paths
 * such as "entries.account.number", joined as needed, and QFilters) become parameterised SQL;
 * entities are loaded with their entries, saved (merged by pk, entries rewritten) and deleted.
 */
package kd.bos.host;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Every statement goes through rows or execute on one fixed route, and rows gives each result row
 * as a map keyed by the lower-cased column label, with a repeated label stored as the label plus
 * "#" and its column index. Query resolves each path from alias t0 and adds one LEFT JOIN per
 * distinct entry or reference path, aliased t1, t2 and so on in join order, so a path used again
 * in a select, filter or order shares that join. A final "_id", or "id" after a reference, reads
 * the reference column itself without a join, and a first name the root lacks is looked up in the
 * root's entries. A null query value becomes the default for its column type. load fills entries
 * level by level and returns entities in the order of the requested keys, dropping keys that have
 * no row. save gives a row whose key is null, empty or zero a generated long id, merges the row,
 * deletes all its child rows and writes its entries again, renumbering any seq field from 1. A
 * reference is stored only as its "_id" value.
 */
public final class Orm {

    /** Every route is served by the one database; the ORM's own statements name none in particular. */
    private static final DBRoute ROUTE = DBRoute.of("fi");

    private Orm() {
    }

    /** The rows of an entity query: the output names (alias, or the path as written), their types and values. */
    public static final class Result {
        public final String[] names;
        public final Class<?>[] types;
        public final List<Object[]> rows;

        Result(String[] names, Class<?>[] types, List<Object[]> rows) {
            this.names = names;
            this.types = types;
            this.rows = rows;
        }

        public DataSet toDataSet() {
            return new DataSet(names, rows);
        }

        /** Each row as a plain DynamicObject whose properties are the output names. */
        public DynamicObjectCollection toCollection(String entityName) {
            DynamicObjectType type = new DynamicObjectType(entityName);
            for (int i = 0; i < names.length; i++) {
                type.registerProperty(new DynamicProperty(names[i], types[i], null));
            }
            DynamicObjectCollection result = new DynamicObjectCollection(type, null);
            for (Object[] row : rows) {
                DynamicObject o = new DynamicObject(type);
                for (int i = 0; i < names.length; i++) {
                    o.set(names[i], row[i]);
                }
                result.add(o);
            }
            return result;
        }
    }

    public static Result query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top,
            boolean distinct) {
        Query q = new Query(EntityMetadataCache.getDataEntityType(entityName));
        List<String> names = new ArrayList<>();
        List<Column> columns = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] tokens = field.trim().split("\\s+");
            if (tokens[0].isEmpty()) {
                continue;
            }
            columns.add(q.resolve(tokens[0]));
            names.add(tokens[tokens.length - 1]);
        }
        StringBuilder select = new StringBuilder(distinct ? "SELECT DISTINCT " : "SELECT ");
        for (int i = 0; i < columns.size(); i++) {
            select.append(i == 0 ? "" : ", ").append(columns.get(i).expr);
        }
        List<Object> params = new ArrayList<>();
        String where = q.where(filters, params);
        String order = q.orderBy(orderBys);
        String sql = select + " FROM " + q.from + where + order + (top >= 0 ? " LIMIT " + top : "");
        Class<?>[] types = columns.stream().map(Column::javaType).toArray(Class<?>[]::new);
        List<Object[]> rows = new ArrayList<>();
        for (Map<String, Object> row : rows(sql, params.toArray())) {
            Object[] values = row.values().toArray();
            for (int i = 0; i < values.length; i++) {
                // A field read through a reference or entry that is not there reads as a field never set.
                values[i] = values[i] == null ? Values.defaultValue(types[i]) : Values.convert(values[i], types[i]);
            }
            rows.add(values);
        }
        return new Result(names.toArray(new String[0]), types, rows);
    }

    public static DynamicObject[] load(DynamicObjectType type, Object[] pks) {
        if (pks.length == 0) {
            return new DynamicObject[0];
        }
        DynamicProperty pk = type.getPrimaryKey();
        Object[] ids = convert(pks, pk.getPropertyType());
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        for (Map<String, Object> row : rows("SELECT * FROM " + type.getAlias() + " WHERE " + pk.getAlias()
                + in(ids.length), ids)) {
            DynamicObject o = fill(type, row);
            byPk.put(o.getPkValue(), o);
        }
        loadCollections(type, byPk);
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : ids) {
            if (byPk.containsKey(id)) {
                result.add(byPk.get(id));
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadReference(BasedataProp property, Object id) {
        DynamicObject[] found = load(property.getComplexType(), new Object[]{id});
        return found.length == 0 ? null : found[0];
    }

    public static void save(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            saveRow(o.getDynamicObjectType(), o, null, 0);
        }
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        if (pks.length == 0) {
            return;
        }
        Object[] ids = convert(pks, type.getPrimaryKey().getPropertyType());
        deleteChildren(type, ids);
        execute("DELETE FROM " + type.getAlias() + " WHERE " + type.getPrimaryKey().getAlias() + in(ids.length), ids);
    }

    private static void loadCollections(DynamicObjectType type, Map<Object, DynamicObject> parents) {
        if (parents.isEmpty()) {
            return;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                continue;
            }
            DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
            String order = item.getProperty("seq") != null ? " ORDER BY fseq, " : " ORDER BY ";
            Map<Object, DynamicObject> children = new LinkedHashMap<>();
            Object[] ids = parents.keySet().toArray();
            for (Map<String, Object> row : rows("SELECT * FROM " + item.getAlias() + " WHERE " + item.getParentColumn()
                    + in(ids.length) + order + item.getPrimaryKey().getAlias(), ids)) {
                DynamicObject child = fill(item, row);
                parents.get(Values.convert(row.get(item.getParentColumn().toLowerCase()), type.getPrimaryKey().getPropertyType()))
                        .getDynamicObjectCollection(p.getName()).add(child);
                children.put(child.getPkValue(), child);
            }
            loadCollections(item, children);
        }
    }

    private static DynamicObject fill(DynamicObjectType type, Map<String, Object> row) {
        DynamicObject o = new DynamicObject(type);
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p instanceof DynamicCollectionProperty || p.isDbIgnore()) {
                continue;
            }
            Object raw = row.get(p.getAlias().toLowerCase());
            if (p instanceof BasedataProp) {
                o.set(p.getName() + "_id", Values.convert(raw,
                        ((BasedataProp) p).getComplexType().getPrimaryKey().getPropertyType()));
            } else {
                o.set(p.getName(), Values.convert(raw, p.getPropertyType()));
            }
        }
        o.getDataEntityState().setFromDatabase(true);
        return o;
    }

    private static void saveRow(DynamicObjectType type, DynamicObject o, Object parentId, int seq) {
        DynamicProperty pk = type.getPrimaryKey();
        Object id = o.getPkValue();
        if (id == null || "".equals(id) || Long.valueOf(0L).equals(id)) {
            id = Database.genLongIds(1)[0];
            o.set(pk.getName(), id);
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        columns.add(pk.getAlias());
        values.add(id);
        if (parentId != null) {
            columns.add(type.getParentColumn());
            values.add(parentId);
        }
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p == pk || p instanceof DynamicCollectionProperty || p.isDbIgnore()) {
                continue;
            }
            columns.add(p.getAlias());
            if (p instanceof BasedataProp) {
                values.add(o.get(p.getName() + "_id"));
            } else if ("seq".equals(p.getName()) && parentId != null) {
                o.set("seq", seq);
                values.add(seq);
            } else {
                Object v = o.get(p.getName());
                values.add(v == null ? Values.defaultValue(p.getPropertyType()) : v);
            }
        }
        execute("MERGE INTO " + type.getAlias() + " (" + String.join(", ", columns) + ") KEY (" + pk.getAlias()
                + ") VALUES (" + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")",
                values.toArray());
        deleteChildren(type, new Object[]{id});
        for (IDataEntityProperty ip : type.getProperties()) {
            if (ip instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) ip).getDynamicCollectionItemPropertyType();
                int i = 0;
                for (DynamicObject child : o.getDynamicObjectCollection(ip.getName())) {
                    saveRow(item, child, id, ++i);
                }
            }
        }
        o.getDataEntityState().setFromDatabase(true);
    }

    private static void deleteChildren(DynamicObjectType type, Object[] ids) {
        for (IDataEntityProperty ip : type.getProperties()) {
            if (ip instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) ip).getDynamicCollectionItemPropertyType();
                List<Object> childIds = new ArrayList<>();
                for (Map<String, Object> row : rows("SELECT " + item.getPrimaryKey().getAlias() + " FROM " + item.getAlias()
                        + " WHERE " + item.getParentColumn() + in(ids.length), ids)) {
                    childIds.addAll(row.values());
                }
                if (!childIds.isEmpty()) {
                    deleteChildren(item, childIds.toArray());
                    execute("DELETE FROM " + item.getAlias() + " WHERE " + item.getParentColumn() + in(ids.length), ids);
                }
            }
        }
    }

    private static String in(int count) {
        return " IN (" + String.join(", ", java.util.Collections.nCopies(count, "?")) + ")";
    }

    private static Object[] convert(Object[] values, Class<?> type) {
        return Arrays.stream(values).map(v -> Values.convert(v, type)).toArray();
    }

    private static List<Map<String, Object>> rows(String sql, Object[] params) {
        return DB.query(ROUTE, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String label = md.getColumnLabel(i).toLowerCase();
                    row.put(row.containsKey(label) ? label + "#" + i : label, rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    private static void execute(String sql, Object[] params) {
        DB.execute(ROUTE, sql, params);
    }

    /** A resolved property path: its SQL expression and the property that types it. */
    private static final class Column {
        final String expr;
        final DynamicProperty property;

        Column(String expr, DynamicProperty property) {
            this.expr = expr;
            this.property = property;
        }

        Class<?> javaType() {
            if (property instanceof BasedataProp) {
                return ((BasedataProp) property).getComplexType().getPrimaryKey().getPropertyType();
            }
            return property.getPropertyType();
        }
    }

    /** The FROM clause of one entity query, with a LEFT JOIN for each entry and reference that a path goes through. */
    private static final class Query {
        final MainEntityType root;
        final StringBuilder from;
        final Map<String, String> aliases = new HashMap<>();

        Query(MainEntityType root) {
            this.root = root;
            this.from = new StringBuilder(root.getAlias()).append(" t0");
        }

        Column resolve(String path) {
            String[] parts = path.trim().split("\\.");
            DynamicObjectType type = root;
            String alias = "t0";
            String prefix = "";
            for (int i = 0; i < parts.length; i++) {
                String name = parts[i];
                boolean last = i == parts.length - 1;
                DynamicProperty p = type.getProperty(name);
                if (p == null && last && name.endsWith("_id")
                        && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
                    p = type.getProperty(name.substring(0, name.length() - 3));
                    return new Column(alias + "." + p.getAlias(), p);
                }
                if (p == null && i == 0) {
                    for (IDataEntityProperty c : type.getProperties()) {
                        if (c instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) c)
                                .getDynamicCollectionItemPropertyType().getProperty(name) != null) {
                            alias = join(c.getName(), alias, type, (DynamicCollectionProperty) c);
                            type = ((DynamicCollectionProperty) c).getDynamicCollectionItemPropertyType();
                            prefix = c.getName() + ".";
                            p = type.getProperty(name);
                            break;
                        }
                    }
                }
                if (p == null) {
                    throw new IllegalArgumentException("entity " + root.getName() + " has no field " + path);
                }
                if (p instanceof DynamicCollectionProperty) {
                    alias = join(prefix + name, alias, type, (DynamicCollectionProperty) p);
                    type = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                    prefix += name + ".";
                    if (last) {
                        return new Column(alias + "." + type.getPrimaryKey().getAlias(), type.getPrimaryKey());
                    }
                } else if (p instanceof BasedataProp) {
                    if (last || i == parts.length - 2 && "id".equalsIgnoreCase(parts[i + 1])) {
                        return new Column(alias + "." + p.getAlias(), p);
                    }
                    MainEntityType ref = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
                    String key = prefix + name;
                    String refAlias = aliases.get(key);
                    if (refAlias == null) {
                        refAlias = "t" + (aliases.size() + 1);
                        aliases.put(key, refAlias);
                        from.append(" LEFT JOIN ").append(ref.getAlias()).append(' ').append(refAlias).append(" ON ")
                                .append(refAlias).append('.').append(ref.getPrimaryKey().getAlias()).append(" = ")
                                .append(alias).append('.').append(p.getAlias());
                    }
                    alias = refAlias;
                    type = ref;
                    prefix += name + ".";
                } else if (last) {
                    return new Column(alias + "." + p.getAlias(), p);
                } else {
                    throw new IllegalArgumentException("entity " + root.getName() + " has no field " + path);
                }
            }
            throw new IllegalArgumentException("entity " + root.getName() + " has no field " + path);
        }

        private String join(String key, String parentAlias, DynamicObjectType parent, DynamicCollectionProperty c) {
            String alias = aliases.get(key);
            if (alias == null) {
                DynamicObjectType item = c.getDynamicCollectionItemPropertyType();
                alias = "t" + (aliases.size() + 1);
                aliases.put(key, alias);
                from.append(" LEFT JOIN ").append(item.getAlias()).append(' ').append(alias).append(" ON ")
                        .append(alias).append('.').append(item.getParentColumn()).append(" = ")
                        .append(parentAlias).append('.').append(parent.getPrimaryKey().getAlias());
            }
            return alias;
        }

        String where(QFilter[] filters, List<Object> params) {
            StringBuilder where = new StringBuilder();
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                if (f != null) {
                    where.append(where.length() == 0 ? " WHERE " : " AND ").append('(').append(condition(f, params)).append(')');
                }
            }
            return where.toString();
        }

        private String condition(QFilter f, List<Object> params) {
            String sql = compare(f, params);
            for (int i = 0; i < f.getNests().size(); i++) {
                sql = "(" + sql + ") " + f.getJoins().get(i) + " (" + condition(f.getNests().get(i), params) + ")";
            }
            return sql;
        }

        private String compare(QFilter f, List<Object> params) {
            if ("expr".equals(f.getCP())) {
                return f.getProperty();
            }
            Column c = resolve(f.getProperty());
            String cp = f.getCP();
            switch (cp) {
                case "is null":
                    return c.expr + " IS NULL";
                case "is not null":
                    return c.expr + " IS NOT NULL";
                case "in":
                case "not in": {
                    Collection<?> values = f.getValue() instanceof Collection ? (Collection<?>) f.getValue()
                            : f.getValue() instanceof Object[] ? Arrays.asList((Object[]) f.getValue())
                            : java.util.Collections.singletonList(f.getValue());
                    if (values.isEmpty()) {
                        return "in".equals(cp) ? "1 = 0" : "1 = 1";
                    }
                    for (Object v : values) {
                        params.add(value(c, v));
                    }
                    return c.expr + ("in".equals(cp) ? "" : " NOT") + in(values.size());
                }
                case "=":
                case "!=":
                case "<>":
                case ">":
                case ">=":
                case "<":
                case "<=":
                case "like":
                case "not like":
                    params.add(value(c, f.getValue()));
                    return c.expr + " " + ("!=".equals(cp) ? "<>" : cp.toUpperCase()) + " ?";
                default:
                    throw new IllegalArgumentException("unknown operator " + cp + " in filter " + f);
            }
        }

        private static Object value(Column c, Object v) {
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            try {
                return Values.convert(v, c.javaType());
            } catch (RuntimeException e) {
                return v;
            }
        }

        String orderBy(String orderBys) {
            if (orderBys == null || orderBys.trim().isEmpty()) {
                return "";
            }
            StringBuilder order = new StringBuilder(" ORDER BY ");
            String sep = "";
            for (String item : orderBys.split(",")) {
                String[] tokens = item.trim().split("\\s+");
                order.append(sep).append(resolve(tokens[0]).expr).append(tokens.length > 1 ? " " + tokens[1] : "");
                sep = ", ";
            }
            return order.toString();
        }
    }
}
