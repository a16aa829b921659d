/* Stand-in for the finance base-data module's stream collectors: into a table (row, column -> value). */
package kd.fi.bd.util.collector;

import java.util.function.Function;
import java.util.stream.Collector;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.google.common.collect.Tables;

public class ExtCollectors {

    public static <T, R, C, V> Collector<T, ?, Table<R, C, V>> toTable(Function<T, R> row, Function<T, C> column, Function<T, V> value) {
        return Tables.toTable(row, column, value, HashBasedTable::create);
    }
}
