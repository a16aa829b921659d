/* The general ledger's distributed caches, one per module: books, and accounting systems. */
package kd.fi.gl.cache;

public enum CacheModule {
    book,
    accSys
}
