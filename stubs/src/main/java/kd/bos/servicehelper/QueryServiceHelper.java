/* Stand-in for the host platform's query service: entity queries over the embedded database, rows as plain DynamicObjects or a DataSet. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys,
            int top) {
        return Orm.query(entityName, selectFields, filters, orderBys, top, false).toCollection(entityName);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        // algoKey is ignored in this stub; on the platform it is the key that names the DataSet
        // the query creates.
        return Orm.query(entityName, selectFields, filters, orderBys, top, false).toDataSet();
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Orm.query(entityName, "id", filters, null, 1, false).rows.isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int limit) {
        List<Object> pks = new ArrayList<>();
        for (Object[] row : Orm.query(entityName, "id", filters, orderBys, limit, true).rows) {
            pks.add(row[0]);
        }
        return pks;
    }
}
