/* Stand-in for the host platform's sharding hint condition: a field, how it is matched and the values. */
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {
    private final String field;
    private final FilterType filterType;
    private final Object value;

    public HintCondition(String field, FilterType filterType, Object value) {
        this.field = field;
        this.filterType = filterType;
        this.value = value;
    }

    /** filterType as the SQL word ("in"). */
    public HintCondition(String field, String filterType, Object value) {
        this(field, FilterType.in_range, value);
    }

    @Override
    public String toString() {
        return field + " " + filterType + " " + value;
    }
}
