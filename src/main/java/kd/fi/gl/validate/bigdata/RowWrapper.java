/*
 * Wraps one row of a query data set for the row-based validation path, where entries are read
 * from the database instead of being held in memory. Values are read from the row by column index
 * or by field name on each call.
 */
package kd.fi.gl.validate.bigdata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.Row;

public class RowWrapper {
    private final Row row;

    public RowWrapper(Row row) {
        this.row = row;
    }

    public Row getRow() {
        return row;
    }

    public String getString(int index) {
        return row.getString(index);
    }

    public Date getDate(int index) {
        return row.getDate(index);
    }

    public BigDecimal getBigDecimal(String field) {
        return row.getBigDecimal(field);
    }
}
