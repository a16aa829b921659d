/*
 * The generate-voucher operation of a profit-and-loss transfer scheme: its check runs first, on
 * the scheme's org and book type.
 */
package kd.fi.gl.finalprocessing.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.gl.finalprocessing.validate.TransPLProgramsGenVchValidator;

public class TransPLProgramsGenVchOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new TransPLProgramsGenVchValidator("org", "book"));
    }
}
