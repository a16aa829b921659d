/*
 * Property keys of the account book (gl_accountbook): its common-dimension entry and, on each row,
 * the dimension and its balance, required and reciprocal (current-account) flags.
 */
package kd.fi.gl.constant;

public final class AccountBook {
    public static final String BOOK_COMASST_ENTRY = "comasstentryentity";
    public static final String COMMON_ASSIST = "commonassist";
    public static final String BOOK_COMASST_ISBALANCE = "isbalance";
    public static final String BOOK_COMASST_ISREQUIRE = "isrequire";
    public static final String BOOK_COMASST_ISRECIPROCAL = "reciprocal";

    private AccountBook() {
    }

    public static String id_(String field) {
        return field + "_id";
    }
}
