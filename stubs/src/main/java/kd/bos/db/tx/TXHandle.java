/* Stand-in for the host platform's transaction handle: closing it commits, or rolls back when marked, the transaction it began. */
package kd.bos.db.tx;

import kd.bos.host.Database;

public class TXHandle implements AutoCloseable {
    private final Database.Tx tx;
    private final boolean owner;

    TXHandle(Database.Tx tx, boolean owner) {
        this.tx = tx;
        this.owner = owner;
    }

    public void markRollback() {
        tx.markRollback();
    }

    @Override
    public void close() {
        if (owner) {
            Database.end(tx);
        }
    }
}
