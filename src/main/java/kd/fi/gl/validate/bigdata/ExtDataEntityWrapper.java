/*
 * Wraps one data entity handed to a validator (ExtendedDataEntity) so that a validation run can
 * keep per-entity state beside it. The wrapped bill object is available as getDyn.
 */
package kd.fi.gl.validate.bigdata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class ExtDataEntityWrapper {
    private final ExtendedDataEntity extendedDataEntity;

    public ExtDataEntityWrapper(ExtendedDataEntity extendedDataEntity) {
        this.extendedDataEntity = extendedDataEntity;
    }

    public DynamicObject getDyn() {
        return extendedDataEntity.getDataEntity();
    }

    /** True when the entity was loaded from the database (not handed over unsaved). */
    public boolean isFromDb() {
        return getDyn().getDataEntityState().getFromDatabase();
    }
}
