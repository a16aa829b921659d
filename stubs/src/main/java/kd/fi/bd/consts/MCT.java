/* Stand-in for the finance base-data module's amount sides of a further local currency: debit and credit. */
package kd.fi.bd.consts;

public enum MCT {
    DEBIT, CREDIT
}
