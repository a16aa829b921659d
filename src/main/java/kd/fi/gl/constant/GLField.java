/*
 * Field-key helpers of the general ledger: id_ gives the key under which a base-data field's id
 * is read and set ("period" -> "period_id").
 */
package kd.fi.gl.constant;

public final class GLField {

    private GLField() {
    }

    public static String id_(String field) {
        return field + "_id";
    }

    public static String id(String field) {
        return field + ".id";
    }
}
