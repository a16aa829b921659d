/*
 * The sum key of a budget-accounting book: budget accounts and financial accounts each balance on
 * their own, so an entry's key is whether its account is a budget account.
 */
package kd.fi.gl.voucher.validate.entry.amountKey.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.voucher.validate.AccountWrapper;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;
import kd.fi.gl.voucher.validate.entry.amountKey.ISumKey;
import kd.fi.gl.voucher.validate.entry.amountKey.ISumKeyCalc;

/**
 * Maps every entry, held in memory or read as a query row, to one of two shared keys, so a
 * voucher's amounts sum into at most two groups.
 */
public class BudgetSumKeyCalc implements ISumKeyCalc<BudgetSumKeyCalc.BudgetSumKey> {
    /**
     * The two keys are shared instances, but equals compares only the flag, so a separately built
     * key with the same flag would fall into the same group.
     */
    private static final BudgetSumKey BUDGET = new BudgetSumKey(true);
    private static final BudgetSumKey FINANCIAL = new BudgetSumKey(false);

    @Override
    public BudgetSumKey calc(VchEntryWrapper entryWrapper, VchExtDataEntityWrapper vchExtDataEntityWrapper) {
        return of(entryWrapper.getAccount());
    }

    @Override
    public BudgetSumKey calc(VoucherRowWrapper rowWrapper, VchExtDataEntityWrapper vchExtDataEntityWrapper) {
        return of(rowWrapper.getAccount());
    }

    /**
     * An entry with no account, or whose account is not a budget account, falls under FINANCIAL;
     * e.g. a 100 debit on a budget account and a 100 credit on a financial account give two
     * groups, one holding only the debit and one only the credit.
     */
    private static BudgetSumKey of(AccountWrapper account) {
        return account != null && account.isBudget() ? BUDGET : FINANCIAL;
    }

    public static class BudgetSumKey implements ISumKey {
        private final boolean budget;

        BudgetSumKey(boolean budget) {
            this.budget = budget;
        }

        @Override
        public String getDescription(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
            // Names the group in a message as budget or financial accounting, loaded as localized
            // text.
            return budget ? ResManager.loadKDString("预算会计", "BudgetSumKeyCalc_0", GLApp.instance.oppluginModule())
                    : ResManager.loadKDString("财务会计", "BudgetSumKeyCalc_1", GLApp.instance.oppluginModule());
        }

        @Override
        public boolean equals(Object o) {
            // Together with hashCode, this depends on the flag alone, so the keys work as map keys
            // for the per-key sums.
            return o instanceof BudgetSumKey && ((BudgetSumKey) o).budget == budget;
        }

        @Override
        public int hashCode() {
            return Boolean.hashCode(budget);
        }
    }
}
