/*
 * A grouping key under which a voucher's entry amounts are summed for a balance check (e.g. by
 * original currency); keys that are equal fall into one group.
 */
package kd.fi.gl.voucher.validate.entry.amountKey;

public interface ISumKey {
}
