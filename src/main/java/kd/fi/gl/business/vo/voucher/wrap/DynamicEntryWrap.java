/*
 * A voucher entry held as a DynamicObject, for the services that work on entries by field name.
 */
package kd.fi.gl.business.vo.voucher.wrap;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicEntryWrap {
    private final DynamicObject entry;

    public DynamicEntryWrap(DynamicObject entry) {
        this.entry = entry;
    }

    public long getLong(String field) {
        return entry.getLong(field);
    }

    public void set(String field, Object value) {
        entry.set(field, value);
    }
}
