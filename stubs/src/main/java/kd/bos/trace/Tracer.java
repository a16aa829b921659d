/* Stand-in for the host platform's tracer: opens a span per named step. */
package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
