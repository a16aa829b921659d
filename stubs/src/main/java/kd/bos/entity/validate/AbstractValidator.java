/*
 * Stand-in for the host platform's validator base: the operation engine hands it the batch as
 * ExtendedDataEntity[], calls validate(), and drops the entities it reported an error for.
 */
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String entityKey;
    private String operateKey;
    private String operationName;
    private OperateOption option = OperateOption.create();
    private final ValidateResult validateResult = new ValidateResult();
    private ValidatePriority validatePriority = ValidatePriority.Default;
    private ValidateContext validateContext = new ValidateContext(null, new ValidateResultCollection());
    private int seq;

    public abstract void validate();

    public void initializeConfiguration() {
    }

    public ValidatePriority getValidatePriority() {
        return validatePriority;
    }

    public void setValidatePriority(ValidatePriority validatePriority) {
        this.validatePriority = validatePriority;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public void setValidateContext(ValidateContext validateContext) {
        this.validateContext = validateContext;
    }

    /** The validator's place among those of the same priority. */
    public void setSeq(int seq) {
        this.seq = seq;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        addMessage(dataEntity, operationName, message, level);
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String title, String message, ErrorLevel level) {
        validateResult.addErrorInfo(new ValidationErrorInfo("", dataEntity, "errorcode_001", title, message, level));
    }
}
