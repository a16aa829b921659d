/* Stand-in for the host platform's trace span: closing it ends the span; the host keeps no traces. */
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

    @Override
    public void close() {
    }
}
