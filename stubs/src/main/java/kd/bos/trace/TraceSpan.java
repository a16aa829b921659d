/* Stand-in for the host platform's trace span: the host keeps no traces, so it only times nothing and closes. */
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

    @Override
    public void close() {
    }
}
