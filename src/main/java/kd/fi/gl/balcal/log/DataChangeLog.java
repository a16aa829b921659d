/* A change of one balance row as the change log records it: the row's id and its dimensions. */
package kd.fi.gl.balcal.log;

import java.util.Arrays;

public class DataChangeLog {
    private final Object id;
    private final Object[] dims;

    protected DataChangeLog(Object id, Object... dims) {
        this.id = id;
        this.dims = dims;
    }

    public Object getId() {
        return id;
    }

    @Override
    public String toString() {
        return id + Arrays.toString(dims);
    }
}
