/*
 * The side the balancing profit-and-loss entry of a period-end scheme is booked on: chosen by the
 * sign of the amount (self-adapted), always debit, or always credit.
 */
package kd.fi.gl.enums.endingprocess;

public enum RecordDirection {
    SELF_ADAPTED(0), DEBIT(1), CREDIT(-1);

    public final int value;

    RecordDirection(int value) {
        this.value = value;
    }

    public boolean ifSelfAdapted() {
        return this == SELF_ADAPTED;
    }

    /** The direction of the value "1" (debit), "-1" (credit); anything else is self-adapted. */
    public static RecordDirection of(String value) {
        for (RecordDirection direction : values()) {
            if (String.valueOf(direction.value).equals(value)) {
                return direction;
            }
        }
        return SELF_ADAPTED;
    }
}
