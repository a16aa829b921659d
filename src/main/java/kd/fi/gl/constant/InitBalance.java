/*
 * Field keys of the opening balance (gl_initbalance): id_ gives the key under which a base-data
 * field's id is read and set ("account" -> "account_id").
 */
package kd.fi.gl.constant;

public final class InitBalance {

    private InitBalance() {
    }

    public static String id_(String field) {
        return GLField.id_(field);
    }
}
