/* Stand-in for the accounting-integration module's local-cache key prefixes: the groups of keys that are dropped together. */
package kd.bos.ext.fi.ai.dap.cache;

public enum CacheKeyPrefix {
    ACCOUNT_BOOK_VERSION
}
