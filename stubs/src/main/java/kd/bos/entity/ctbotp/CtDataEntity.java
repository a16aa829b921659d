/*
 * Stand-in for one bill of data that the cross-tenant conversion carries to the target tenant: the
 * id of the target bill it becomes, and the source bill's base-data fields with their values.
 */
package kd.bos.entity.ctbotp;

import java.util.List;

public class CtDataEntity {
    private final Long id;
    private final List<CtDataEntityField> fields;

    public CtDataEntity(Long id, List<CtDataEntityField> fields) {
        this.id = id;
        this.fields = fields;
    }

    public Long getId() {
        return id;
    }

    public List<CtDataEntityField> getFields() {
        return fields;
    }
}
