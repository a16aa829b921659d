/*
 * Stand-in for the finance extension's thread pool. The host runs one transaction on one database
 * connection per thread, so a task runs at once in the calling thread, inside the caller's
 * transaction; its Future holds the result or the failure.
 */
package kd.bos.ext.fi.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class ThreadService {

    public static <T> Future<T> submit(Callable<T> task, TaskType type) {
        FutureTask<T> future = new FutureTask<>(task);
        future.run();
        return future;
    }
}
