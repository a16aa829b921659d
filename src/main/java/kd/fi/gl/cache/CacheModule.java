/* The general ledger's distributed caches, one per module: books, accounting systems, notice checks, and the accounts whose reciprocal initialisation is ending. */
package kd.fi.gl.cache;

public enum CacheModule {
    book,
    accSys,
    acnotice,
    reciEndInit
}
