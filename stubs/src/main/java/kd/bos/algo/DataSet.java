/* Stand-in for the host platform's data set: an in-memory list of rows, read once as an iterator, filtered, joined with another. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.host.Values;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int next;

    public DataSet(String[] fieldNames, List<Object[]> rows) {
        this.meta = new RowMeta(fieldNames);
        this.rows = rows;
    }

    /** A data set of the same rows, read from the start. */
    public DataSet copy() {
        return new DataSet(meta.getFieldNames(), rows);
    }

    /** A data set of the rows not yet read, each distinct row once. */
    public DataSet distinct() {
        java.util.Map<List<Object>, Object[]> distinct = new java.util.LinkedHashMap<>();
        rows.subList(next, rows.size()).forEach(r -> distinct.putIfAbsent(java.util.Arrays.asList(r), r));
        return new DataSet(meta.getFieldNames(), new java.util.ArrayList<>(distinct.values()));
    }

    /** The rows whose field equals the value of an expression "field = value" (true, false, a number or 'text'). */
    public DataSet filter(String expression) {
        String[] parts = expression.split("=", 2);
        String field = parts[0].trim();
        String value = parts[1].trim().replaceAll("^'|'$", "");
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : rows) {
            Object v = row[meta.indexOf(field)];
            if (v != null && (String.valueOf(v).equals(value) || ("true".equals(value) || "false".equals(value))
                    && Boolean.parseBoolean(value) == Values.toBoolean(v))) {
                kept.add(row);
            }
        }
        return new DataSet(meta.getFieldNames(), kept);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new Row(meta, rows.get(next++));
    }

    @Override
    public void close() {
    }
}
