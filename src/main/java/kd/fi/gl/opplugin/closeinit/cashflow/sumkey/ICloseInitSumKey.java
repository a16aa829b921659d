/*
 * Grouping key type whose only contract is a human-readable description.
 */
package kd.fi.gl.opplugin.closeinit.cashflow.sumkey;

public interface ICloseInitSumKey {
    public String getDesctiption();
}
