/*
 * Builds the general ledger's cache keys: the prefix, then each part, joined by "_"; for example
 * GL_ACCOUNT_ORGUSE alone gives "GL_ACCOUNT_ORGUSE", and with parts 100 and 7 "GL_ACCOUNT_ORGUSE_100_7".
 */
package kd.fi.gl.cache;

public final class CacheKey {
    /** Keys of the accounting-system cache: the orgs and book types of the main view and of the statistics view. */
    public static final String ACCSYS_MAINVIEWORGBOOKTYPE = "ACCSYS_MAINVIEWORGBOOKTYPE";
    public static final String ACCSYS_STATVIEWORGBOOKTYPE = "ACCSYS_STATVIEWORGBOOKTYPE";

    private CacheKey() {
    }

    public static String getCacheKey(CacheKeyPrefix prefix, Object... parts) {
        StringBuilder key = new StringBuilder(prefix.name());
        for (Object part : parts) {
            key.append('_').append(part);
        }
        return key.toString();
    }
}
