/* Stand-in for the host platform's tracing: a span is only opened and closed, nothing is traced here. */
package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
