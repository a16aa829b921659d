/*
 * The generate-voucher operation of an automatic-transfer scheme: its check runs first, on the
 * scheme's org and book type.
 */
package kd.fi.gl.finalprocessing.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.gl.finalprocessing.validate.AutoTransGenVchValidator;

public class AutoTransGenVchOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AutoTransGenVchValidator("org", "bookstype"));
    }
}
