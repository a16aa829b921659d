/* Stand-in for the host platform's transactions: real transactions on connections to the embedded database. */
package kd.bos.db.tx;

import kd.bos.host.Database;

public class TX {

    /** Joins the thread's transaction, or begins one when there is none. */
    public static TXHandle required() {
        Database.Tx current = Database.current();
        return current != null ? new TXHandle(current, false) : new TXHandle(Database.begin(), true);
    }

    /** Begins a transaction of its own, on its own connection. */
    public static TXHandle requiresNew() {
        return new TXHandle(Database.begin(), true);
    }

    public static void addCommitListener(CommitListener listener) {
        Database.Tx current = Database.current();
        if (current == null) {
            listener.onEnded(false);
        } else {
            current.addListener(listener);
        }
    }
}
