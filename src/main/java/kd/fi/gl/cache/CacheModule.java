/* The general ledger's distributed caches, one per module: books, accounting systems, and the accounts whose reciprocal initialisation is ending. */
package kd.fi.gl.cache;

public enum CacheModule {
    book,
    accSys,
    reciEndInit
}
