/*
 * The amounts of a balance or cash-flow log, which logs with equal keys sum up.
 */
package kd.fi.gl.balcal;

public interface Log {

    void add(Log other);

    void negate();

    boolean isZero();
}
