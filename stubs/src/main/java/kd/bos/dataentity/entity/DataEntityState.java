/* Stand-in for the host platform's data entity state: whether the object came from the database, and which fields were set since. */
package kd.bos.dataentity.entity;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntityState {
    private boolean fromDatabase;
    private final Set<IDataEntityProperty> changed = new LinkedHashSet<>();
    DynamicObjectType type;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
        changed.clear();
    }

    /**
     * The ids of the rows of a partial load (one snapshot per table). The stand-in's ORM always
     * loads whole entities, with all their entries, so no entity has one: null.
     */
    public PkSnapshotSet getPkSnapshotSet() {
        return null;
    }

    public Iterable<IDataEntityProperty> getBizChangedProperties() {
        return changed;
    }

    /** Marks the field at that ordinal of the entity's type as changed, or not. */
    public void setBizChanged(int ordinal, boolean bizChanged) {
        IDataEntityProperty property = type.getProperties().get(ordinal);
        if (bizChanged) {
            changed.add(property);
        } else {
            changed.remove(property);
        }
    }

    void changed(IDataEntityProperty property) {
        changed.add(property);
    }
}
