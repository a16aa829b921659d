/* Stand-in for the finance base-data module's kinds of multi-currency amount field: each names its base-currency field. */
package kd.fi.bd.consts;

public enum MCT {
    END("endlocal"), DEBIT("debitlocal"), CREDIT("creditlocal"), EX_RATE("localrate"), BEGIN_DEBIT("begindebitlocal"),
    BEGIN_CREDIT("begincreditlocal"), YEAR_DEBIT("yeardebitlocal"), YEAR_CREDIT("yearcreditlocal");

    private final String baseField;

    MCT(String baseField) {
        this.baseField = baseField;
    }

    public String getBaseField() {
        return baseField;
    }
}
