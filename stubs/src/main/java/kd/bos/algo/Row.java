/* Stand-in for the host platform's data set row: values read by field name (any case) or index. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.host.Values;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[meta.indexOf(field)];
    }

    public Long getLong(int index) {
        return Values.toLong(get(index));
    }

    public Long getLong(String field) {
        return Values.toLong(get(field));
    }

    public Integer getInteger(int index) {
        return Values.toInteger(get(index));
    }

    public Integer getInteger(String field) {
        return Values.toInteger(get(field));
    }

    public String getString(int index) {
        return Values.toStringValue(get(index));
    }

    public String getString(String field) {
        return Values.toStringValue(get(field));
    }

    public BigDecimal getBigDecimal(int index) {
        return Values.toBigDecimal(get(index));
    }

    public BigDecimal getBigDecimal(String field) {
        return Values.toBigDecimal(get(field));
    }

    public Boolean getBoolean(String field) {
        return Values.toBoolean(get(field));
    }

    public Date getDate(int index) {
        return Values.toDate(get(index));
    }

    public Date getDate(String field) {
        return Values.toDate(get(field));
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            s.append(i == 0 ? "" : ", ").append(meta.getFieldNames()[i]).append('=').append(Values.toStringValue(values[i]));
        }
        return s.toString();
    }
}
