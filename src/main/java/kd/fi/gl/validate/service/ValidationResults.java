/*
 * Holds the errors gathered by a validation pass as entity and message pairs, in the order they
 * were added.
 */
package kd.fi.gl.validate.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public class ValidationResults {
    /**
     * Never null. It is made in the constructor and only cleared, never replaced.
     */
    private List<ValidationError> errors;

    public ValidationResults() {
        this.errors = new ArrayList<>();
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        errors.add(new ValidationError(entity, message));
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    /**
     * Returns the live list, not a copy, so a caller's changes and clearErrors affect what others
     * see.
     */
    public List<ValidationError> getErrors() {
        return errors;
    }

    public void clearErrors() {
        this.errors.clear();
    }

    // 内部类用于保存验证错误的信息
    public static class ValidationError {
        private ExtendedDataEntity entity;
        private String message;

        /**
         * Keeps whatever entity and message are passed, including null, with no checks.
         */
        public ValidationError(ExtendedDataEntity entity, String message) {
            this.entity = entity;
            this.message = message;
        }

        // Getters
        public ExtendedDataEntity getEntity() {
            return entity;
        }

        public String getMessage() {
            return message;
        }
    }
}
