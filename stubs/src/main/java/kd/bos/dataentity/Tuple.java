/* Stand-in for the host platform's pair value: two items read as the public fields item1 and item2. */
package kd.bos.dataentity;

public class Tuple<A, B> {
    public final A item1;
    public final B item2;

    public Tuple(A item1, B item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    public static <A, B> Tuple<A, B> create(A item1, B item2) {
        return new Tuple<>(item1, item2);
    }
}
