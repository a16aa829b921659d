/*
 * The dimensions of a balance or cash-flow log: its values, in the order of the log table's key
 * columns. Logs with equal keys are merged into one.
 */
package kd.fi.gl.balcal;

public interface Key {

    Long[] getKeyValues();
}
