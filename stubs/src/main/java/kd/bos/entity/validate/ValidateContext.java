/* Stand-in for the host platform's validation context: the entity type the validator checks. */
package kd.bos.entity.validate;

import kd.bos.entity.MainEntityType;

public class ValidateContext {
    private final MainEntityType subEntityType;

    public ValidateContext(MainEntityType subEntityType) {
        this.subEntityType = subEntityType;
    }

    public MainEntityType getSubEntityType() {
        return subEntityType;
    }
}
