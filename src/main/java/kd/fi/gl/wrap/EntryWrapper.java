/*
 * A view over one entry row of a bill, on top of DynWrapper.
 */
package kd.fi.gl.wrap;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryWrapper extends DynWrapper {

    public EntryWrapper(DynamicObject entryDyn) {
        super(entryDyn);
    }

    public long getEntryId() {
        return getLong("id");
    }
}
