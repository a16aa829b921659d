/*
 * Kinds of account book, as a book type's accounttype holds them: the main book is the one whose
 * reports go to consolidation.
 */
package kd.fi.gl.enums;

public enum AccountBooksType {
    MAIN_BOOK("1");

    private final String value;

    AccountBooksType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
