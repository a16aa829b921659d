/*
 * Stand-in for the host platform's validation context: what a validator sees of its operation's
 * run, the entity type it checks and the results of the validators that ran before it.
 */
package kd.bos.entity.validate;

import kd.bos.entity.MainEntityType;

public class ValidateContext {
    private final MainEntityType subEntityType;
    private final ValidateResultCollection validateResults;

    public ValidateContext(MainEntityType subEntityType, ValidateResultCollection validateResults) {
        this.subEntityType = subEntityType;
        this.validateResults = validateResults;
    }

    public MainEntityType getSubEntityType() {
        return subEntityType;
    }

    public ValidateResultCollection getValidateResults() {
        return validateResults;
    }
}
