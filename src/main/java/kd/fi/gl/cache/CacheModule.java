/* The general ledger's distributed caches, one per module: books, accounting systems, and notice checks. */
package kd.fi.gl.cache;

public enum CacheModule {
    book,
    accSys,
    acnotice
}
