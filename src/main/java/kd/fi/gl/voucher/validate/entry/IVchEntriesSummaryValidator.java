/*
 * A whole-voucher step of the voucher validation pipeline, run after all entries have been
 * summed (e.g. the entry count, cash-flow summary and voucher type checks). Its check takes the
 * batch's voucher context, which this module does not have yet.
 */
package kd.fi.gl.voucher.validate.entry;

public interface IVchEntriesSummaryValidator {
}
