/* Stand-in for the finance base-data query accessor: an entity query (top < 0: no limit) whose rows the mapper turns into a list. */
package kd.fi.bd.business.dao;

import java.util.ArrayList;
import java.util.function.Function;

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
}
