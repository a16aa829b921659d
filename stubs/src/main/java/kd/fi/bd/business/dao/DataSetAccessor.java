/*
 * Stand-in for the finance base-data query accessor: an entity query (top < 0: no limit) whose rows
 * the mapper turns into a list, or that hands each row to the consumer.
 */
package kd.fi.bd.business.dao;

import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DataSetAccessor {

    public static <T> ArrayList<T> getArrayList(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top, Function<DynamicObject, T> mapper) {
        ArrayList<T> result = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entityName, selectFields, filters, orderBys, top)) {
            result.add(mapper.apply(row));
        }
        return result;
    }

    public static void forEachRow(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top,
            Consumer<Row> consumer) {
        try (DataSet ds = QueryServiceHelper.queryDataSet(algoKey, entity, fields, filters, orderBy)) {
            int n = 0;
            for (Row row : ds) {
                if (top >= 0 && n++ >= top) {
                    break;
                }
                consumer.accept(row);
            }
        }
    }
}
