/* Stand-in for the finance base-data module's data-set reader: hands each row of a query to the consumer. */
package kd.fi.bd.business.dao;

import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DataSetAccessor {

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
