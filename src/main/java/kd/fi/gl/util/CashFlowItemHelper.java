/*
 * Cash-flow helpers for vouchers. Cash-flow items may be designated on a book's vouchers from the
 * book's cash-flow start period (gl_accountbook.cashinitperiod) on; a book without one takes none.
 * Period ids grow with time. calculateEntry fills in the cash-flow amounts of entries that carry an
 * item but no amount: a main item takes the cash that flows, seen from the cash account when the
 * cash flow is set locally and from the counter-entry otherwise, positive in the item's direction;
 * a supplementary item takes the net debit of a profit-and-loss account and the net credit of any
 * other account. Original amounts are filled only where a cash-flow currency is set.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class CashFlowItemHelper {

    private CashFlowItemHelper() {
    }

    /** True when cash-flow items may be designated on vouchers of the book in the period. */
    public static boolean permitDesignCashflow(long bookId, long periodId) {
        Map<Long, Long> cashInitPeriods = ThreadCache.get("gl-book-cashinitperiod", HashMap::new);
        long cashInitPeriodId = cashInitPeriods.computeIfAbsent(bookId, id -> {
            DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "cashinitperiod",
                    new QFilter("id", "=", id).toArray());
            return book == null ? 0L : book.getLong("cashinitperiod");
        });
        return permitDesignCashflowByPeriod(cashInitPeriodId, periodId);
    }

    /** True when the book's cash-flow start period is set and is not after the period. */
    public static boolean permitDesignCashflowByPeriod(long cashInitPeriodId, long periodId) {
        return cashInitPeriodId != 0 && cashInitPeriodId <= periodId;
    }

    public static void calculateEntry(DynamicObject voucher, boolean localSet) {
        for (DynamicObject entry : voucher.getDynamicObjectCollection("entries")) {
            DynamicObject account = entry.getDynamicObject("account");
            if (account == null) {
                continue;
            }
            BigDecimal netDebitLocal = entry.getBigDecimal("debitlocal").subtract(entry.getBigDecimal("creditlocal"));
            BigDecimal netDebitOri = entry.getBigDecimal("debitori").subtract(entry.getBigDecimal("creditori"));
            boolean withOriginal = entry.getLong("maincfcurrency_id") != 0;
            DynamicObject mainItem = entry.getDynamicObject("maincfitem");
            if (mainItem != null && entry.getBigDecimal("maincfamount").signum() == 0) {
                int sign = (localSet ? 1 : -1) * ("o".equals(mainItem.getString("direction")) ? -1 : 1);
                entry.set("maincfamount", netDebitLocal.multiply(BigDecimal.valueOf(sign)));
                if (withOriginal) {
                    entry.set("maincforiamount", netDebitOri.multiply(BigDecimal.valueOf(sign)));
                }
            }
            if (entry.getDynamicObject("suppcfitem") != null && entry.getBigDecimal("suppcfamount").signum() == 0) {
                int sign = GLUtil.isPLAcct(account) ? 1 : -1;
                entry.set("suppcfamount", netDebitLocal.multiply(BigDecimal.valueOf(sign)));
                if (withOriginal) {
                    entry.set("suppcforiamount", netDebitOri.multiply(BigDecimal.valueOf(sign)));
                }
            }
        }
    }

    /**
     * The main and supplementary cash-flow statuses (item1, item2) that the totals collected in cp
     * give, by the rules of the voucher save (VoucherSaveValidator.setCFStatus): "0" no cash flow;
     * "1" none designated, "2" designated but not balanced, "3" balanced; "a", "b", "c" the same for
     * the supplementary items of a voucher with only non-cash, non-profit-and-loss accounts.
     * Original amounts count only when cp has original-currency cash flow enabled.
     */
    public static Tuple<String, String> getCFStatus(VoucherSaveValidatorParam cp) {
        String main = "0";
        String supp = "0";
        if (cp.isHashCash()) {
            if (cp.isHasPL() || cp.isNotC_NotPL()) {
                if (cp.isHashMainCf()) {
                    boolean balanced = cp.getCashtotalused().compareTo(cp.getCashtotalamt()) == 0
                            && !differ(cp, cp.getOriDesignatedMainAmt(), cp.getOriCashAccountDebitTotal());
                    main = balanced ? "3" : "2";
                    supp = designStatus(cp);
                } else {
                    main = "1";
                    supp = cp.isHasPL() ? "0" : designStatus(cp);
                }
            }
        } else if (cp.isHasPL()) {
            supp = cp.isNotC_NotPL() ? designStatus(cp) : "0";
        } else if (cp.isNotC_NotPL()) {
            if (cp.isHasSuppCf()) {
                supp = suppBalanced(cp) ? "c" : "b";
            } else {
                supp = "a";
            }
        }
        return Tuple.create(main, supp);
    }

    /** Activity cash flow less net profit equals the designated supplementary total, the original amounts too. */
    private static boolean suppBalanced(VoucherSaveValidatorParam cp) {
        BigDecimal suppAmt = cp.getCashAmt()[0].subtract(cp.getCashAmt()[1]);
        return suppAmt.compareTo(cp.getCashAmt()[2]) == 0
                && !differ(cp, cp.getOriAmtOnActivities().getSubtractMap(cp.getOriNetProfit()), cp.getOriDesignatedSuppAmt());
    }

    private static String designStatus(VoucherSaveValidatorParam cp) {
        if (suppBalanced(cp)) {
            return cp.isHasSuppCf() ? "3" : "0";
        }
        if (cp.isHashCash() && !cp.isHashMainCf()) {
            return "0";
        }
        return cp.isHasSuppCf() ? "2" : "1";
    }

    private static boolean differ(VoucherSaveValidatorParam cp, AmountDimensionalMap<Object> a, AmountDimensionalMap<Object> b) {
        return cp.isEnableCFOriCurrency() && a.differenceWith(b, true).isPresent();
    }
}
