/*
 * Numbers of account books: a book saved without a number gets its org's number and its book
 * type's number joined by "-", e.g. org "O1" and book type "MAIN" give "O1-MAIN".
 */
package kd.fi.gl.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class AccountBookUtil {

    private AccountBookUtil() {
    }

    /** The number of the book (the copy of it for that org) of the org and book type. */
    public static String getAccountBookNumber(String orgNumber, String bookTypeNumber, DynamicObject book) {
        return orgNumber + "-" + bookTypeNumber;
    }
}
