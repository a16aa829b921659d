/* Stand-in for the host platform's SQL builder: SQL text with its parameters; appendIn writes "IN (?, ...)". */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... args) {
        sql.append(' ').append(text);
        params.addAll(Arrays.asList(args));
        return this;
    }

    public SqlBuilder appendIn(String text, Object[] values) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("appendIn needs values: " + text);
        }
        sql.append(' ').append(text).append(" IN (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
            params.add(values[i]);
        }
        sql.append(')');
        return this;
    }

    public SqlBuilder appendIn(String text, Collection<?> values) {
        return appendIn(text, values.toArray());
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
