/*
 * Gives validators in this package a public addErrorMessage that just calls the AbstractValidator
 * one.
 */
package kd.fi.gl.validate.service;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public abstract class AbstractBaseValidator extends AbstractValidator {

    @Override
    public void addErrorMessage(ExtendedDataEntity dataEntity, String content) {
        super.addErrorMessage(dataEntity, content);
    }
}
