/*
 * Keys of what the account-book form leaves in the thread cache for the save: under the book's
 * key, the org id and the description of the change, which the save writes to the operation log.
 */
package kd.fi.gl.util;

public final class AccountBookHelper {

    private AccountBookHelper() {
    }

    public static String genCacheKey(Object bookId) {
        return "gl_accountbook_modify_" + bookId;
    }
}
