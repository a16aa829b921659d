/*
 * Field keys of the opening cash flow (gl_initcashflow): id_ gives the key under which a
 * base-data field's id is read and set ("cfitem" -> "cfitem_id").
 */
package kd.fi.gl.constant;

public final class InitCashFlow {

    private InitCashFlow() {
    }

    public static String id_(String field) {
        return GLField.id_(field);
    }
}
