/* Stand-in for the host platform's data entity state of a DynamicObject: the changed fields as dirty flags by property ordinal. */
package kd.bos.dataentity.entity;

import java.util.BitSet;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BoolDataEntityState extends DataEntityState {

    BoolDataEntityState(DynamicObjectType type) {
        this.type = type;
    }

    public BitSet getDirtyFlag() {
        BitSet flags = new BitSet();
        for (IDataEntityProperty p : getBizChangedProperties()) {
            flags.set(type.getProperties().indexOf(p));
        }
        return flags;
    }
}
