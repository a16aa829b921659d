/*
 * Stand-in for the finance base-data filter builder: a list of QFilters, all of which must hold,
 * built one condition at a time; the void filter is one that no row matches.
 */
package kd.fi.bd.util.filter;

import java.util.ArrayList;

import kd.bos.orm.query.QFilter;

public class QFilterBuilder extends ArrayList<QFilter> {

    public static QFilterBuilder create(String property, String cp, Object value) {
        return new QFilterBuilder().add(property, cp, value);
    }

    public static QFilterBuilder getVoidFilter() {
        return create("id", "=", -1L);
    }

    public QFilterBuilder add(String property, String cp, Object value) {
        add(new QFilter(property, cp, value));
        return this;
    }

    public QFilter[] toArray() {
        return toArray(new QFilter[0]);
    }
}
