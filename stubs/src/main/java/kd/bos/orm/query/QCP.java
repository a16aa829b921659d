/* Stand-in for the host platform's comparison operators of QFilter. */
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
    public static final String is_null = "is null";
}
