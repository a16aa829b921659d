/*
 * Stand-in for the finance extension's base of close-period checks: validate runs the check's
 * doValidate; an error found for an org's book (type) is reported on the entity that closes it,
 * under the check's title.
 */
package kd.bos.ext.fi.operation.closeperiod.validator;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

public abstract class AbstractClosePeriodValidator extends AbstractValidator {

    public abstract void doValidate();

    @Override
    public void validate() {
        doValidate();
    }

    /** An error of the org's book (type), under the operation's name. */
    protected void addFlatError(ExtendedDataEntity dataEntity, long orgId, long bookTypeId, String message) {
        addError(dataEntity, orgId, bookTypeId, getOperationName(), message, ErrorLevel.Error);
    }

    public void addError(ExtendedDataEntity dataEntity, long orgId, long bookTypeId, String title, String message,
            ErrorLevel level) {
        addMessage(dataEntity, title, message, level);
    }
}
