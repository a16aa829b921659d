/*
 * The key of one voucher entry: its entry id.
 */
package kd.fi.gl.voucher.vo;

import kd.bos.dataentity.entity.DynamicObject;

public class VoucherEntryPK {
    private final long entryId;

    /**
     * Reads the entry's id once at construction, so later changes to the entry do not change the
     * key.
     */
    public VoucherEntryPK(DynamicObject entry) {
        this.entryId = entry.getLong("id");
    }

    public long getEntryId() {
        return entryId;
    }

    @Override
    public boolean equals(Object o) {
        // Keys are equal when their entry ids match, whichever DynamicObject they were built from.
        return o instanceof VoucherEntryPK && ((VoucherEntryPK) o).entryId == entryId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(entryId);
    }
}
