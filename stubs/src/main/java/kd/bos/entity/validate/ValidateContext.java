/* Stand-in for the host platform's validation context: what a validator sees of its operation's run, the results of the validators that ran before it. */
package kd.bos.entity.validate;

public class ValidateContext {
    private final ValidateResultCollection validateResults;

    public ValidateContext(ValidateResultCollection validateResults) {
        this.validateResults = validateResults;
    }

    public ValidateResultCollection getValidateResults() {
        return validateResults;
    }
}
