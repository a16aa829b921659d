/* When a voucher is synchronised to the books that subscribe to its book: as it is audited or as it is posted. */
package kd.fi.gl.enums.synbook;

public enum TriggerTiming {
    AUDIT, POST
}
