/* Stand-in for the value of a field of the cross-tenant conversion's carried data: a base-data value. */
package kd.bos.entity.ctbotp;

public class CtDataEntityFieldValue {
    private final CtDataBaseDataValue baseDataValue;

    public CtDataEntityFieldValue(CtDataBaseDataValue baseDataValue) {
        this.baseDataValue = baseDataValue;
    }

    public CtDataBaseDataValue getBaseDataValue() {
        return baseDataValue;
    }
}
