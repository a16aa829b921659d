/* Stand-in for the host platform's data set: an in-memory list of rows, read once as an iterator. */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int next;

    public DataSet(String[] fieldNames, List<Object[]> rows) {
        this.meta = new RowMeta(fieldNames);
        this.rows = rows;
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

    /** A new data set over the same rows, read from its first row. */
    public DataSet copy() {
        return new DataSet(meta.getFieldNames(), rows);
    }

    @Override
    public void close() {
    }
}
