/*
 * Property keys of the account book (gl_accountbook): its common-dimension entry and, on each row,
 * the dimension and its balance, required and reciprocal (current-account) flags; the id key of
 * its base-data fields.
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

    /** The key under which a base-data field of the book holds its id ("curperiod" -> "curperiod_id"). */
    public static String id_(String field) {
        return GLField.id_(field);
    }
}
