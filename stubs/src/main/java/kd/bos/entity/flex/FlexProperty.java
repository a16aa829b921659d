/*
 * Stand-in for the host platform's flex property: one dimension of a flex field group, named by
 * its flex field key, with a display name and the entity its values come from (value source).
 */
package kd.bos.entity.flex;

public class FlexProperty {
    private final String flexField;
    private final String name;
    private final String valueSource;

    public FlexProperty(String flexField, String name, String valueSource) {
        this.flexField = flexField;
        this.name = name;
        this.valueSource = valueSource;
    }

    public String getFlexField() {
        return flexField;
    }

    public String getName() {
        return name;
    }

    public String getValueSource() {
        return valueSource;
    }
}
