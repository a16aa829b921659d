/* Stand-in for the host platform's ORM hints: how a filter's join is made. */
package kd.bos.orm;

public class ORMHint {

    public enum JoinHint {
        LEFT, INNER
    }
}
