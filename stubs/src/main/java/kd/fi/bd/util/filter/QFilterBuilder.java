/* Stand-in for the finance base module's filter builder: the void filter, which no row matches. */
package kd.fi.bd.util.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class QFilterBuilder {
    private final List<QFilter> filters = new ArrayList<>();

    public static QFilterBuilder getVoidFilter() {
        QFilterBuilder builder = new QFilterBuilder();
        builder.filters.add(new QFilter("id", "=", -1L));
        return builder;
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }
}
