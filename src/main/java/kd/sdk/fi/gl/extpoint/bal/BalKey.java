/* The dimensions of a balance row handed to balance extensions. */
package kd.sdk.fi.gl.extpoint.bal;

public interface BalKey {
}
