/*
 * The orgs a user may work in by their books. They are read from the database each time, so the
 * local cache that a saved book makes stale holds nothing to drop.
 */
package kd.fi.gl.accsys;

public final class AcctOrgPermUtil {

    private AcctOrgPermUtil() {
    }

    public static void removeOrgLocalCache() {
    }
}
