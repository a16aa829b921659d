/*
 * Which vouchers, by source type, carry heterogeneous relations to the bills they come from. The
 * relations are written for every voucher that names a source bill (ImrVoucherUtil), so every
 * source type is allowed.
 */
package kd.fi.gl.voucher.importing;

public class VoucherImportSourcePolicy {

    public boolean isAllowed(String sourceType) {
        return sourceType != null;
    }
}
