/*
 * Stand-in for the host platform's query filter: a property path, an operator and a value, with
 * filters joined to it by and/or (evaluated left to right). The ORM turns it into parameterised SQL.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nested = new ArrayList<>();
    private final List<String> joins = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** A filter given as an SQL condition of constants, such as "1!=1"; the ORM puts it in as written. */
    public static QFilter of(String expression) {
        return new QFilter(expression, "expr", null);
    }

    /**
     * A filter on a joined entity's property. The stand-in's ORM joins every reference path with a
     * LEFT JOIN already, so the join is the filter itself.
     */
    public static QFilter join(String joinEntity, String joinProperty, QFilter filter, kd.bos.orm.ORMHint.JoinHint hint,
            boolean enableNull) {
        return filter;
    }

    public QFilter and(QFilter filter) {
        nested.add(filter);
        joins.add("AND");
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nested.add(filter);
        joins.add("OR");
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The filters joined to this one, each after its "AND" or "OR" in getJoins(). */
    public List<QFilter> getNests() {
        return nested;
    }

    public List<String> getJoins() {
        return joins;
    }

    /** This filter alone as a filter array, the form the query services take. */
    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property).append(' ').append(cp).append(' ').append(value);
        for (int i = 0; i < nested.size(); i++) {
            s.insert(0, '(').append(") ").append(joins.get(i)).append(" (").append(nested.get(i)).append(')');
        }
        return s.toString();
    }
}
