/* Stand-in for the finance extension's share-lock handle: a held (or refused) lock that close releases. */
package kd.bos.ext.fi.lock;

public interface IShareLock extends AutoCloseable {

    @Override
    void close();
}
