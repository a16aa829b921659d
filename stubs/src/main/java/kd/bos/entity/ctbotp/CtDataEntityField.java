/* Stand-in for a field of the cross-tenant conversion's carried data: its name and value. */
package kd.bos.entity.ctbotp;

public class CtDataEntityField {
    private final String name;
    private final CtDataEntityFieldValue value;

    public CtDataEntityField(String name, CtDataEntityFieldValue value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public CtDataEntityFieldValue getValue() {
        return value;
    }
}
