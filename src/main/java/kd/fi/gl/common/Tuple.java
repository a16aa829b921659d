/*
 * A pair of values.
 */
package kd.fi.gl.common;

public class Tuple<A, B> {

    public final A item1;
    public final B item2;

    public Tuple(A item1, B item2) {
        this.item1 = item1;
        this.item2 = item2;
    }
}
