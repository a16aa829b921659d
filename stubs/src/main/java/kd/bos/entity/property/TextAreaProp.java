/* Stand-in for the host platform's multi-line text property: a text field with its maximum length (metadata type "textarea:N"). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextAreaProp extends DynamicProperty {
    private final int maxLenth;

    public TextAreaProp(String name, String alias, int maxLenth) {
        super(name, String.class, alias);
        this.maxLenth = maxLenth;
    }

    public int getMaxLenth() {
        return maxLenth;
    }

    @Override
    protected DynamicProperty copy() {
        return new TextAreaProp(getName(), getAlias(), maxLenth);
    }
}
