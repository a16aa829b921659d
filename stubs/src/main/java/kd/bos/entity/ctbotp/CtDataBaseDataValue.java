/* Stand-in for the cross-tenant conversion's base-data value: the id of the referenced row, as text. */
package kd.bos.entity.ctbotp;

public class CtDataBaseDataValue {
    private final String id;

    public CtDataBaseDataValue(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
