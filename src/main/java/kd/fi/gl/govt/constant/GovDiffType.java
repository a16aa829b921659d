/*
 * The difference types of government accounting between financial and budget accounting (the
 * "difftype" of a difference-item group), each with the accounts that may record it: the account
 * category (bd_accounttype.accounttype: "4" profit and loss, "A" budget revenue, "B" budget
 * expenditure) and, for profit-and-loss accounts, the account's pltype ("1" income, "2" expense).
 */
package kd.fi.gl.govt.constant;

public enum GovDiffType {
    /** 当期确认为收入但没有确认为预算收入 */
    INCOME_NOT_BUDGET_REVENUE("1", "4", "1"),
    /** 当期确认为预算收入但没有确认为收入 */
    BUDGET_REVENUE_NOT_INCOME("2", "A", null),
    /** 当期确认为预算支出但没有确认为费用 */
    BUDGET_EXPENDITURE_NOT_EXPENSE("3", "B", null),
    /** 当期确认为费用但没有确认为预算支出 */
    EXPENSE_NOT_BUDGET_EXPENDITURE("4", "4", "2");

    private final String code;
    private final String acctType;
    private final String plType;

    GovDiffType(String code, String acctType, String plType) {
        this.code = code;
        this.acctType = acctType;
        this.plType = plType;
    }

    public static GovDiffType of(String difftype) {
        for (GovDiffType type : values()) {
            if (type.code.equals(difftype)) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown difference type " + difftype);
    }

    public boolean checkAcctType(String acctTypeCode) {
        return acctType.equals(acctTypeCode);
    }

    /** Any pltype passes where the type names none (budget accounts). */
    public boolean checkPlType(String pltype) {
        return plType == null || plType.equals(pltype);
    }
}
