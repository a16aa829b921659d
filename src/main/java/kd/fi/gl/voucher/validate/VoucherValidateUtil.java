/*
 * Adds a voucher's entries into a shared VoucherEntriesSummary, then turns that summary into the
 * voucher's cash-flow status codes and header totals. Callers pass every entry through one of the
 * two sumEntry overloads. Both apply the same rules but read either an entry wrapper or a
 * positional row wrapper. Only afterwards may setSummary run, because the statuses depend on flags
 * and totals gathered across all entries. Local amounts are kept as BigDecimal running totals,
 * while original-currency amounts go into dimensional maps keyed by currency or cash-flow keys.
 * Original-currency mismatches only count when the cash-flow original-currency service reports the
 * feature as enabled for the voucher's org, book type and period.
 */
package kd.fi.gl.voucher.validate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.cf.ICashFlowOriginalCurrencyService;
import kd.fi.gl.util.AmountDimensionalMap;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.VoucherEntriesSummary;
import kd.fi.gl.voucher.util.AmountAggregator;
import kd.fi.gl.voucher.validate.entry.amountKey.impl.CurrencySumKeyCalc;
import kd.fi.gl.wrap.DynWrapper;

public class VoucherValidateUtil {

    /**
     * Static-only holder; the private constructor blocks instantiation.
     */
    private VoucherValidateUtil() {

    }

    /**
     * Folds one entry into the summary held by the voucher wrapper, mutating it in place; nothing
     * here resets it, so passing the same entry twice double-counts every total.
     */
    public static void sumEntry(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper) {
        VoucherEntriesSummary summary = vchExtDataEntityWrapper.getVoucherEntriesSummary();
        AccountWrapper account = vchEntryWrapper.getAccount();
        boolean localSet = vchExtDataEntityWrapper.isLocalSet();
        BigDecimal debitLoc = vchEntryWrapper.getDebitLocAmt();
        BigDecimal creditLoc = vchEntryWrapper.getCreditLocAmt();
        BigDecimal debitOri = vchEntryWrapper.getDebitOriAmt();
        BigDecimal creditOri = vchEntryWrapper.getCreditOriAmt();

        // One dimension key per configured calculator, in calculator order; the same array keys
        // the four debit/credit totals and the local aggregators.
        Object[] keys = vchExtDataEntityWrapper.getSumKeyCalcs().stream().map(c -> c.calc(vchEntryWrapper, vchExtDataEntityWrapper)).toArray();
        // The filter tests the entry, not the calculator, so when the entry's cash-flow original
        // currency id is 0 the array is empty for this entry.
        Object[] cfOriKeys = vchExtDataEntityWrapper.getCfOriSumKeyCalcs().stream().filter(c -> vchEntryWrapper.getCfOriCurrencyId() != 0)
                .map(c -> c.calc(vchEntryWrapper, vchExtDataEntityWrapper)).toArray();
        // Cash and profit-and-loss original totals are split only by the entry's currency,
        // independent of the configured sum keys.
        Object[] currencyKeys = {new CurrencySumKeyCalc.CurrencySumKey(vchEntryWrapper.getCurrencyId())};

        summary.getDebitLocTotal().accumulate(debitLoc, keys);
        summary.getCreditLocTotal().accumulate(creditLoc, keys);
        summary.getDebitOriTotal().accumulate(debitOri, keys);
        summary.getCreditOriTotal().accumulate(creditOri, keys);

        for (AmountAggregator amountAggregator : vchExtDataEntityWrapper.getLocalAmtAggregators()) {
            amountAggregator.sum(vchEntryWrapper, keys);
        }

        // Only the sequence-1 entry supplies the voucher description, so the header follows the
        // first line whatever order entries arrive in.
        if (1 == vchEntryWrapper.getSeq()) {

            summary.setVchDesc(vchEntryWrapper.getString("edescription"));
        }

        // Budget accounts still count in the debit and credit totals above but are kept out of
        // every cash, profit and cash-flow figure below.
        if (account.isBudget()) {
            return;
        }

        if (account.isJournal()) {
            summary.setExistJournalAccount(true);
        }

        // Net cash movement is debit minus credit: a cash line debited 100 moves the total from 0
        // to 100, and a later cash credit of 30 brings it to 70.
        if (account.isCash()) {
            if (!summary.isExistsCashAccount()) {
                summary.setExistsCashAccount(true);
            }
            summary.setCashAccountDebitTotal(summary.getCashAccountDebitTotal().add(debitLoc).subtract(creditLoc));
            summary.getOriCashAccountDebitTotal().accumulate(debitOri.subtract(creditOri), currencyKeys);
            // Without localSet a cash line stops here, so it never adds cash-flow items, never
            // sets the profit-and-loss flags and never changes net profit.
            if (!localSet) {
                return;
            }
        }

        boolean isPlAccount = account.isPl();

        // Both flags are only switched on, never back off, so one matching entry anywhere in the
        // voucher is enough.
        if (!summary.isExistsNotCachNotPlAccount() && GLUtil.isNCashNPLAcct(account.getDyn())) {
            summary.setExistsNotCachNotPlAccount(true);
        }

        if (!summary.isExistsPlAccount() && isPlAccount) {
            summary.setExistsPlAccount(true);

        }

        DynWrapper mainItem = vchEntryWrapper.getMainCfItem();
        BigDecimal mainCfAmt = vchEntryWrapper.getMainCfAmt();
        BigDecimal mainCfOriAmt = vchEntryWrapper.getMainCfOriAmt();
        DynWrapper suppItem = vchEntryWrapper.getSuppCfItem();
        BigDecimal suppCfAmt = vchEntryWrapper.getSuppCfAmt();
        BigDecimal suppCfOriAmt = vchEntryWrapper.getSuppCfOriAmt();

        // A line without a main cash-flow item adds nothing to the designated main or activity
        // totals.
        if (mainItem != null) {

            if (!summary.isMainCfDesignated()) {
                summary.setMainCfDesignated(true);
            }

            boolean in = true;
            // Outflow items, whose direction is "o", are subtracted so the designated total lines
            // up with net cash: a cash credit of 30 tagged with an outflow item of 30 gives -30 on
            // both sides.
            if ("o".equals(mainItem.getString("direction"))) {
                summary.setDesiginatedMainAmt(summary.getDesiginatedMainAmt().subtract(mainCfAmt));
                summary.getOriDesignatedMainAmt().accumulate(mainCfOriAmt.negate(), cfOriKeys);
                in = false;
            } else {
                summary.setDesiginatedMainAmt(summary.getDesiginatedMainAmt().add(mainCfAmt));
                summary.getOriDesignatedMainAmt().accumulate(mainCfOriAmt, cfOriKeys);
            }

            boolean isDealActivity = mainItem.getBoolean("isdealactivity");
            // Records that a main item sat on a profit-and-loss line.
            if (!summary.isMainCfDesignatedOnPlAcct() && isPlAccount) {
                summary.setMainCfDesignatedOnPlAcct(true);
            }
            // Items flagged isdealactivity feed the activity total with the same sign as the
            // designated main total; setSuppStatus later subtracts net profit from it.
            if (isDealActivity) {
                if (in) {
                    summary.setAmtOnActivities(summary.getAmtOnActivities().add(mainCfAmt));
                    summary.getOriAmtOnActivities().accumulate(mainCfOriAmt, cfOriKeys);
                } else {
                    summary.setAmtOnActivities(summary.getAmtOnActivities().subtract(mainCfAmt));
                    summary.getOriAmtOnActivities().accumulate(mainCfOriAmt.negate(), cfOriKeys);
                }
            }
        }

        if (isPlAccount) {
            // Net profit grows with credits and shrinks with debits, so revenue credited 100 adds
            // 100 and an expense debited 40 takes it to 60.
            summary.setNetProfit(summary.getNetProfit().add(creditLoc).subtract(debitLoc));
            summary.getOriNetProfit().accumulate(creditOri.subtract(debitOri), currencyKeys);
        }

        // Supplementary amounts are always added, with no direction check, unlike the main item.
        if (suppItem != null) {
            summary.setDesiginatedSuppAmt(summary.getDesiginatedSuppAmt().add(suppCfAmt));
            summary.getOriDesignatedSuppAmt().accumulate(suppCfOriAmt, cfOriKeys);
            if (!summary.isSuppCfDesignated()) {
                summary.setSuppCfDesignated(true);
            }
        }
    }

    /**
     * Same accumulation as the entry overload, but it reads a VoucherRowWrapper and gets the
     * cash-flow items as DynamicObject; change both overloads together so their totals stay
     * consistent.
     */
    public static void sumEntry(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherRowWrapper vchRowWrapper, VoucherContext voucherContext) {
        AccountWrapper account = vchRowWrapper.getAccount();
        boolean localSet = vchExtDataEntityWrapper.isLocalSet();
        BigDecimal debitLoc = vchRowWrapper.getDebitLocAmt();
        BigDecimal creditLoc = vchRowWrapper.getCreditLocAmt();
        BigDecimal debitOri = vchRowWrapper.getDebitOriAmt();
        BigDecimal creditOri = vchRowWrapper.getCreditOriAmt();
        VoucherEntriesSummary summary = vchExtDataEntityWrapper.getVoucherEntriesSummary();

        Object[] keys = vchExtDataEntityWrapper.getSumKeyCalcs().stream().map(c -> c.calc(vchRowWrapper, vchExtDataEntityWrapper)).toArray();
        // Unlike the entry overload this does not check the cash-flow original currency id, so
        // every row gets one key per calculator.
        Object[] cfOriKeys = vchExtDataEntityWrapper.getCfOriSumKeyCalcs().stream().map(c -> c.calc(vchRowWrapper, vchExtDataEntityWrapper)).toArray();
        Object[] currencyKeys = {new CurrencySumKeyCalc.CurrencySumKey(vchRowWrapper.getCurrencyId())};

        summary.getDebitLocTotal().accumulate(debitLoc, keys);
        summary.getCreditLocTotal().accumulate(creditLoc, keys);
        summary.getDebitOriTotal().accumulate(debitOri, keys);
        summary.getCreditOriTotal().accumulate(creditOri, keys);

        for (AmountAggregator amountAggregator : vchExtDataEntityWrapper.getLocalAmtAggregators()) {
            amountAggregator.sum(vchRowWrapper, keys);
        }

        // Fields are read by position: when field 9 is the string "1", the description comes from
        // field 27, matching the sequence-1 rule of the entry overload.
        if ("1".equals(vchRowWrapper.getString(9))) {
            summary.setVchDesc(vchRowWrapper.getString(27));
        }

        // 预算科目不参与现金流量汇总
        if (account.isBudget()) {
            return;
        }

        if (account.isJournal()) {
            summary.setExistJournalAccount(true);
        }

        if (account.isCash()) {
            if (!summary.isExistsCashAccount()) {
                summary.setExistsCashAccount(true);
            }
            summary.setCashAccountDebitTotal(summary.getCashAccountDebitTotal().add(debitLoc).subtract(creditLoc));
            summary.getOriCashAccountDebitTotal().accumulate(debitOri.subtract(creditOri), currencyKeys);
            // As in the entry overload, cash rows stop here unless localSet holds.
            if (!localSet) {
                return;
            }
        }

        boolean isPlAccount = account.isPl();

        if (!summary.isExistsNotCachNotPlAccount() && GLUtil.isNCashNPLAcct(account.getDyn())) {
            summary.setExistsNotCachNotPlAccount(true);
        }

        if (!summary.isExistsPlAccount() && isPlAccount) {
            summary.setExistsPlAccount(true);

        }

        DynamicObject mainItem = vchRowWrapper.getMainCfItem();
        BigDecimal mainCfAmt = vchRowWrapper.getMainCfAmt();
        BigDecimal mainCfOriAmt = vchRowWrapper.getMainCfOriAmt();
        DynamicObject suppItem = vchRowWrapper.getSuppCfItem();
        BigDecimal suppCfAmt = vchRowWrapper.getSuppCfAmt();
        BigDecimal suppCfOriAmt = vchRowWrapper.getSuppCfOriAmt();

        if (mainItem != null) {

            if (!summary.isMainCfDesignated()) {
                summary.setMainCfDesignated(true);
            }

            boolean in = true;
            if ("o".equals(mainItem.getString("direction"))) {
                summary.setDesiginatedMainAmt(summary.getDesiginatedMainAmt().subtract(mainCfAmt));
                summary.getOriDesignatedMainAmt().accumulate(mainCfOriAmt.negate(), cfOriKeys);
                in = false;
            } else {
                summary.setDesiginatedMainAmt(summary.getDesiginatedMainAmt().add(mainCfAmt));
                summary.getOriDesignatedMainAmt().accumulate(mainCfOriAmt, cfOriKeys);
            }

            boolean isDealActivity = mainItem.getBoolean("isdealactivity");
            if (!summary.isMainCfDesignatedOnPlAcct() && isPlAccount) {
                summary.setMainCfDesignatedOnPlAcct(true);
            }
            if (isDealActivity) {
                if (in) {
                    summary.setAmtOnActivities(summary.getAmtOnActivities().add(mainCfAmt));
                    summary.getOriAmtOnActivities().accumulate(mainCfOriAmt, cfOriKeys);
                } else {
                    summary.setAmtOnActivities(summary.getAmtOnActivities().subtract(mainCfAmt));
                    summary.getOriAmtOnActivities().accumulate(mainCfOriAmt.negate(), cfOriKeys);
                }
            }
        }

        if (isPlAccount) {
            summary.setNetProfit(summary.getNetProfit().add(creditLoc).subtract(debitLoc));
            summary.getOriNetProfit().accumulate(creditOri.subtract(debitOri), currencyKeys);
        }

        if (suppItem != null) {
            summary.setDesiginatedSuppAmt(summary.getDesiginatedSuppAmt().add(suppCfAmt));
            summary.getOriDesignatedSuppAmt().accumulate(suppCfOriAmt, cfOriKeys);
            if (!summary.isSuppCfDesignated()) {
                summary.setSuppCfDesignated(true);
            }
        }
    }

    /**
     * Writes mainstatus, suppstatus, description and local totals onto the voucher; it must run
     * after every entry has gone through sumEntry, since it reads only the summary's flags and
     * totals.
     */
    public static void setSummary(VchExtDataEntityWrapper vchExtDataEntityWrapper) {
        VoucherEntriesSummary summary = vchExtDataEntityWrapper.getVoucherEntriesSummary();
        VchDynWrapper vchDynWrapper = vchExtDataEntityWrapper.getVchDynWrapper();
        boolean localSet = vchExtDataEntityWrapper.isLocalSet();
        // Profit and carry-over vouchers get status 0 for both fields before any account flag is
        // looked at.
        if (vchExtDataEntityWrapper.isProfitVch() || vchExtDataEntityWrapper.isCarryOverVch()) {
            vchDynWrapper.set("mainstatus", "0");
            vchDynWrapper.set("suppstatus", "0");

        } else if (summary.isExistsCashAccount()) {
            // 出现了至少一个现金类账户
            if (summary.isExistsPlAccount()) {
                // 出现了至少一个损益类账户
                if (summary.isMainCfDesignated()) {
                    // differenceWith returns true only on a real original-currency mismatch; when
                    // the feature is disabled it returns false, so only the local comparison
                    // decides.
                    boolean isBalance = !differenceWith(summary.getOriDesignatedMainAmt(), summary.getOriCashAccountDebitTotal(), vchDynWrapper);
                    // Cash debited 100 with an inflow main item of 100 gives 100 on both sides and
                    // status 3; an item of 80 leaves 80 against 100 and gives 2.
                    if (summary.getDesiginatedMainAmt().compareTo(summary.getCashAccountDebitTotal()) == 0 && isBalance) {// 作为主现金流量，指定和合计的金额相等
                        vchDynWrapper.set("mainstatus", "3");
                    } else {
                        vchDynWrapper.set("mainstatus", "2");
                    }
                    setSuppStatus(vchDynWrapper, summary); // 确定[补充资料状态]
                } else {
                    vchDynWrapper.set("mainstatus", "1");
                    // With no main item designated, the supplementary status is worked out only
                    // for local-set vouchers; otherwise it is forced to 0.
                    if (localSet) {
                        setSuppStatus(vchDynWrapper, summary);
                    } else {
                        vchDynWrapper.set("suppstatus", "0");
                    }
                }
            } else if (summary.isExistsNotCachNotPlAccount()) {
                // 出现了非现金非损益类账户，未出现损益类账户
                if (summary.isMainCfDesignated()) {
                    boolean isBalance = !differenceWith(summary.getOriDesignatedMainAmt(), summary.getOriCashAccountDebitTotal(), vchDynWrapper);
                    if (summary.getDesiginatedMainAmt().compareTo(summary.getCashAccountDebitTotal()) == 0 && isBalance) {// 作为主现金流量，指定和合计的金额相等
                        vchDynWrapper.set("mainstatus", "3");
                    } else {
                        vchDynWrapper.set("mainstatus", "2");
                    }
                } else {
                    vchDynWrapper.set("mainstatus", "1");
                }
                // Here the supplementary status is computed whether or not a main item was
                // designated.
                setSuppStatus(vchDynWrapper, summary);
            } else {
                // 仅出现了现金类账户
                vchDynWrapper.set("mainstatus", "0");
                vchDynWrapper.set("suppstatus", "0");
            }
        } else {
            // 未出现现金类账户
            if (summary.isExistsPlAccount()) {
                // 出现了损益类账户
                vchDynWrapper.set("mainstatus", "0");
                // With no cash lines, the supplementary check needs at least one non-cash,
                // non-profit-and-loss line; profit-and-loss lines alone give 0.
                if (summary.isExistsNotCachNotPlAccount()) {
                    setSuppStatus(vchDynWrapper, summary);
                } else {
                    vchDynWrapper.set("suppstatus", "0");
                }
            } else if (summary.isExistsNotCachNotPlAccount()) {
                // 出现了非现金非损益类账户
                vchDynWrapper.set("mainstatus", "0");
                if (summary.isSuppCfDesignated()) {
                    // Status c requires the local supplementary total to be zero and
                    // isCludeNonZero to report no non-zero key in the original map; for example,
                    // local +50 and -50 cancel, but a non-zero key still yields b.
                    if (summary.getDesiginatedSuppAmt().compareTo(BigDecimal.ZERO) == 0 && !summary.getOriDesignatedSuppAmt().isCludeNonZero()) {
                        vchDynWrapper.set("suppstatus", "c");
                    } else {
                        vchDynWrapper.set("suppstatus", "b");
                    }
                } else {
                    vchDynWrapper.set("suppstatus", "a");
                }
            } else {
                // 未出现现金、损益及非现金非损益类账户
                vchDynWrapper.set("mainstatus", "0");
                vchDynWrapper.set("suppstatus", "0");
            }
        }
        // Header totals come from the keyed debit and credit maps via getSum at the local currency
        // amount precision, so they are written on every path through the branches above.
        vchDynWrapper.set("vdescription", summary.getVchDesc());
        vchDynWrapper.set("debitlocamount", summary.getDebitLocTotal().getSum(vchDynWrapper.getLocCurAmtPrecision()));
        vchDynWrapper.set("creditlocamount", summary.getCreditLocTotal().getSum(vchDynWrapper.getLocCurAmtPrecision()));
    }

    private static void setSuppStatus(VchDynWrapper vchDynWrapper, VoucherEntriesSummary result) {
        // Example: cash debited 100, revenue credited 100 and an inflow operating item of 100 give
        // activities 100, net profit 100 and an expected supplementary amount of 0.
        BigDecimal suppAmt = result.getAmtOnActivities().subtract(result.getNetProfit());// 补充资料应有金额 = 经营活动金额 - 净利润
        // Per-key original-currency counterpart of the subtraction above, compared below with the
        // designated supplementary map.
        AmountDimensionalMap<Object> subSuppMap = result.getOriAmtOnActivities().getSubtractMap(result.getOriNetProfit());
        boolean isBalance = !differenceWith(subSuppMap, result.getOriDesignatedSuppAmt(), vchDynWrapper);

        // When the expected amount matches, a designated supplementary item earns 3; with nothing
        // designated the status is 0.
        if (suppAmt.compareTo(result.getDesiginatedSuppAmt()) == 0 && isBalance) { // 指定的补充资料和经营活动的发生额相等
            if (suppAmt.compareTo(result.getDesiginatedSuppAmt()) == 0 && isBalance) {
                if (result.isSuppCfDesignated()) {
                    vchDynWrapper.set("suppstatus", "3");
                } else {
                    vchDynWrapper.set("suppstatus", "0");
                }
            } else {
                vchDynWrapper.set("suppstatus", "1");
            }
        } else { // 指定的补充资料和经营活动的发生额不相等
            // A mismatch becomes 0 when cash lines exist but no main item was designated, since
            // activity amounts only come from main items and so stay at zero. Otherwise the status
            // is 2 for a designated but unmatched supplementary amount and 1 when none is
            // designated.
            if (result.isExistsCashAccount() && !result.isMainCfDesignated()) {
                // 存在现金类账户但未指定主表项目
                vchDynWrapper.set("suppstatus", "0");
            } else {
                if (result.isSuppCfDesignated()) {// 已指定补充资料
                    vchDynWrapper.set("suppstatus", "2");
                } else {
                    vchDynWrapper.set("suppstatus", "1");
                }
            }
        }
    }

    /**
     * Reports an original-currency mismatch between two keyed maps, but only for vouchers whose
     * org, book type and period have original-currency cash flow enabled.
     */
    private static boolean differenceWith(AmountDimensionalMap<Object> amountDimensionalMap, AmountDimensionalMap<Object> otherMap,
            VchDynWrapper vchDynWrapper) {
        long orgId = vchDynWrapper.getLong("org.id");
        long bookTypeId = vchDynWrapper.getLong("booktype.id");
        long periodId = vchDynWrapper.getLong("period.id");
        // The enable state is fetched through the service factory on every call, so each status
        // comparison makes its own lookup.
        boolean enableOriCurrencyState = ((ICashFlowOriginalCurrencyService) GLServiceFactory.getService(ICashFlowOriginalCurrencyService.class))
                .enableState(orgId, bookTypeId, periodId);
        // When the feature is off this short-circuits to false, and callers treat original
        // currency as balanced; when it is on, any difference reported by the maps makes it true.
        return enableOriCurrencyState && amountDimensionalMap.differenceWith(otherMap, true).isPresent();
    }
}
