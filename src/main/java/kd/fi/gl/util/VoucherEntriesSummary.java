/*
 * The totals of one voucher's entries, by debit and credit direction, that the entry checks
 * gather and the summary checks read. The validation wrapper of a voucher holds one. Local
 * debit/credit totals and original-currency figures are kept per sum key; the cash, cash-flow and
 * profit figures in local currency as plain totals, with flags for the kinds of account met.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;

/**
 * Holds state only: no method sums or checks anything, each getter returns the field itself and
 * each setter replaces it, so every figure is built outside this class.
 */
public class VoucherEntriesSummary {
    /**
     * These maps are final and created with the object, and no setter exists for them; their
     * getters hand out these same instances, so additions made through a getter land here.
     */
    private final AmountDimensionalMap<Object> debitLocTotal = new AmountDimensionalMap<>();
    private final AmountDimensionalMap<Object> creditLocTotal = new AmountDimensionalMap<>();
    private final AmountDimensionalMap<Object> debitOriTotal = new AmountDimensionalMap<>();
    private final AmountDimensionalMap<Object> creditOriTotal = new AmountDimensionalMap<>();
    /**
     * These five maps pair by name with the five BigDecimal fields below: the maps hold amounts
     * per key, the fields hold single sums.
     */
    private final AmountDimensionalMap<Object> oriCashAccountDebitTotal = new AmountDimensionalMap<>();
    private final AmountDimensionalMap<Object> oriDesignatedMainAmt = new AmountDimensionalMap<>();
    private final AmountDimensionalMap<Object> oriAmtOnActivities = new AmountDimensionalMap<>();
    private final AmountDimensionalMap<Object> oriNetProfit = new AmountDimensionalMap<>();
    private final AmountDimensionalMap<Object> oriDesignatedSuppAmt = new AmountDimensionalMap<>();
    /**
     * Each plain total starts at zero rather than null, so a reader can add to it before any
     * setter has run; it becomes null only if null is passed to its setter.
     */
    private BigDecimal cashAccountDebitTotal = BigDecimal.ZERO;
    private BigDecimal desiginatedMainAmt = BigDecimal.ZERO;
    private BigDecimal amtOnActivities = BigDecimal.ZERO;
    private BigDecimal netProfit = BigDecimal.ZERO;
    private BigDecimal desiginatedSuppAmt = BigDecimal.ZERO;
    /**
     * Every flag starts false and changes only through its setter; none is derived from the
     * totals, so a flag and its matching total can disagree when only one of them is set.
     */
    private boolean existsCashAccount;
    private boolean existsNotCachNotPlAccount;
    private boolean existsPlAccount;
    /**
     * Each of these two flags needs its own setter call: setting mainCfDesignated does not set
     * mainCfDesignatedOnPlAcct, and the reverse is also true.
     */
    private boolean mainCfDesignated;
    private boolean mainCfDesignatedOnPlAcct;
    private boolean suppCfDesignated;
    private boolean existJournalAccount;
    /**
     * Null until setVchDesc is called; no default text is supplied.
     */
    private String vchDesc;

    /**
     * Returns the live map, not a copy, so entries one caller adds are seen by every later reader
     * of this summary.
     */
    public AmountDimensionalMap<Object> getDebitLocTotal() {
        return debitLocTotal;
    }

    public AmountDimensionalMap<Object> getCreditLocTotal() {
        return creditLocTotal;
    }

    public AmountDimensionalMap<Object> getDebitOriTotal() {
        return debitOriTotal;
    }

    public AmountDimensionalMap<Object> getCreditOriTotal() {
        return creditOriTotal;
    }

    public AmountDimensionalMap<Object> getOriCashAccountDebitTotal() {
        return oriCashAccountDebitTotal;
    }

    public AmountDimensionalMap<Object> getOriDesignatedMainAmt() {
        return oriDesignatedMainAmt;
    }

    public AmountDimensionalMap<Object> getOriAmtOnActivities() {
        return oriAmtOnActivities;
    }

    public AmountDimensionalMap<Object> getOriNetProfit() {
        return oriNetProfit;
    }

    public AmountDimensionalMap<Object> getOriDesignatedSuppAmt() {
        return oriDesignatedSuppAmt;
    }

    public BigDecimal getCashAccountDebitTotal() {
        return cashAccountDebitTotal;
    }

    /**
     * Replaces the total instead of adding to it. To accumulate, a caller reads the current value,
     * adds to it and sets the result: 100 followed by setCashAccountDebitTotal(50) leaves 50, not
     * 150.
     */
    public void setCashAccountDebitTotal(BigDecimal cashAccountDebitTotal) {
        this.cashAccountDebitTotal = cashAccountDebitTotal;
    }

    public BigDecimal getDesiginatedMainAmt() {
        return desiginatedMainAmt;
    }

    public void setDesiginatedMainAmt(BigDecimal desiginatedMainAmt) {
        this.desiginatedMainAmt = desiginatedMainAmt;
    }

    public BigDecimal getAmtOnActivities() {
        return amtOnActivities;
    }

    public void setAmtOnActivities(BigDecimal amtOnActivities) {
        this.amtOnActivities = amtOnActivities;
    }

    public BigDecimal getNetProfit() {
        return netProfit;
    }

    public void setNetProfit(BigDecimal netProfit) {
        this.netProfit = netProfit;
    }

    public BigDecimal getDesiginatedSuppAmt() {
        return desiginatedSuppAmt;
    }

    public void setDesiginatedSuppAmt(BigDecimal desiginatedSuppAmt) {
        this.desiginatedSuppAmt = desiginatedSuppAmt;
    }

    public boolean isExistsCashAccount() {
        return existsCashAccount;
    }

    /**
     * A later false overwrites an earlier true; the class does not keep the flag raised once it is
     * set.
     */
    public void setExistsCashAccount(boolean existsCashAccount) {
        this.existsCashAccount = existsCashAccount;
    }

    public boolean isExistsNotCachNotPlAccount() {
        return existsNotCachNotPlAccount;
    }

    public void setExistsNotCachNotPlAccount(boolean existsNotCachNotPlAccount) {
        this.existsNotCachNotPlAccount = existsNotCachNotPlAccount;
    }

    public boolean isExistsPlAccount() {
        return existsPlAccount;
    }

    public void setExistsPlAccount(boolean existsPlAccount) {
        this.existsPlAccount = existsPlAccount;
    }

    public boolean isMainCfDesignated() {
        return mainCfDesignated;
    }

    public void setMainCfDesignated(boolean mainCfDesignated) {
        this.mainCfDesignated = mainCfDesignated;
    }

    public boolean isMainCfDesignatedOnPlAcct() {
        return mainCfDesignatedOnPlAcct;
    }

    public void setMainCfDesignatedOnPlAcct(boolean mainCfDesignatedOnPlAcct) {
        this.mainCfDesignatedOnPlAcct = mainCfDesignatedOnPlAcct;
    }

    public boolean isSuppCfDesignated() {
        return suppCfDesignated;
    }

    public void setSuppCfDesignated(boolean suppCfDesignated) {
        this.suppCfDesignated = suppCfDesignated;
    }

    public void setExistJournalAccount(boolean existJournalAccount) {
        this.existJournalAccount = existJournalAccount;
    }

    public String getVchDesc() {
        return vchDesc;
    }

    /**
     * Stores the text as given, including null or empty text.
     */
    public void setVchDesc(String vchDesc) {
        this.vchDesc = vchDesc;
    }
}
