/* Stand-in for the accounting platform's (FAH) voucher operations written back to business bills. */
package kd.bos.ext.fi.ai;

public enum VoucherOperation {
    Delete
}
