/*
 * An entry-level step of the voucher validation pipeline, run for each entry of a voucher, held
 * in memory or read as a query row. cancelValidate tells, from a step's result, whether the
 * remaining steps for that entry are skipped; by default they all run. Its checks take the batch's
 * voucher context, which this module does not have yet.
 */
package kd.fi.gl.voucher.validate.entry;

import kd.fi.gl.validate.bigdata.ValidateResult;

public interface IVchEntryValidator {

    default boolean cancelValidate(ValidateResult vchValidateResult) {
        return false;
    }
}
