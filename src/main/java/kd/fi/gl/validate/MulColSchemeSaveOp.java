/*
 * Registers a validator on the save operation of a multi-column scheme. The anonymous validator
 * passes every data entity in the save batch, plus a maximum column count read from report
 * configuration, to a validation service in one call. It then attaches each returned error to the
 * entity it names.
 */
package kd.fi.gl.validate;

import java.util.Arrays;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.gl.configuration.ReportConfiguration;
import kd.fi.gl.validate.service.AbstractBaseValidator;
import kd.fi.gl.validate.service.MulColSchemeValidationService;
import kd.fi.gl.validate.service.ValidationResults;

public class MulColSchemeSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(getValidator());
    }

    /**
     * Subclasses can override this to supply a different validator; the default one uses the two
     * factory methods below.
     */
    protected AbstractBaseValidator getValidator() {
        return new AbstractBaseValidator() {
            @Override
            public void validate() {
                MulColSchemeValidationService validationService = getValidatorService();
                int maxColumnSize = getMaxColumnSize();
                // The whole batch is validated in one call, so the service can check entities
                // against each other as well as one at a time.
                ValidationResults results = validationService.validateWithConfig(Arrays.asList(getDataEntities()), maxColumnSize);
                for (ValidationResults.ValidationError error : results.getErrors()) {
                    addErrorMessage(error.getEntity(), error.getMessage());
                }
            }
        };
    }

    /**
     * A new service is created on each validation run, so no state carries over between saves.
     */
    protected MulColSchemeValidationService getValidatorService() {
        return new MulColSchemeValidationService();
    }

    protected int getMaxColumnSize() {
        return ReportConfiguration.MUL_COL_MAX_SIZE.getInt();
    }
}
