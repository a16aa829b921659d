/* The kind of balance moved from an old account table to a new one. */
package kd.fi.gl.accountref.constant;

public enum BalTransferType {
    ACCOUNTBALANCE
}
