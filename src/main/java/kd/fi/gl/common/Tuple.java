/* A pair of values, read as item1 and item2: the host's pair under the general ledger's name. */
package kd.fi.gl.common;

public class Tuple<A, B> extends kd.bos.dataentity.Tuple<A, B> {

    public Tuple(A item1, B item2) {
        super(item1, item2);
    }

    public static <A, B> Tuple<A, B> create(A item1, B item2) {
        return new Tuple<>(item1, item2);
    }
}
