/*
 * What saving one voucher collects over its entries: the local debit and credit totals, the
 * description, which kinds of account and cash-flow item occur, the local cash-flow totals and,
 * when original-currency cash flow is enabled, the same totals per currency. Built from the
 * voucher (new VoucherSaveValidatorParam(entity)) it also carries the voucher's book, period, org,
 * dates, local currency and kind of source; built empty it only collects.
 * Source types: 1, 2, 5, 6 and e are final-processing vouchers, 4 comes from business bills
 * (DAP), a is synchronized from another tenant.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.cf.ICashFlowOriginalCurrencyService;

/**
 * Every getter returns the live field, so the arrays and maps it exposes are filled in place by
 * callers as they walk the voucher's entries; the object is meant for one voucher per save.
 */
public class VoucherSaveValidatorParam {
    private static final String FINAL_PROCESS_SOURCE_TYPES = "1256e";

    private ExtendedDataEntity dataEntity;
    private long orgId;
    private long bookId;
    private long periodId;
    private long baseCurId;
    /**
     * Stays 2 when the voucher has no local currency object, and always for an instance built
     * empty.
     */
    private int baseCurrencyScale = 2;
    private Date bookedDate;
    private Date bizDate;
    private boolean budget;
    private boolean finalProcess;
    private boolean dap;
    private boolean reverse;
    private boolean synVoucher;
    private boolean enableCFOriCurrency;

    /** Local debit total [0] and local credit total [1]. */
    private final BigDecimal[] total = {BigDecimal.ZERO, BigDecimal.ZERO};
    /** Cash flow of activity items [0], net profit [1], supplementary amounts [2]. */
    private final BigDecimal[] cashAmt = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
    /**
     * Unlike total and cashAmt, these two are replaced by their setters rather than added to, and
     * start at zero.
     */
    private BigDecimal cashtotalamt = BigDecimal.ZERO;
    private BigDecimal cashtotalused = BigDecimal.ZERO;
    private String vdesc;

    /**
     * accumulate leaves these maps empty unless enableCFOriCurrency is true; a caller that needs
     * per-currency totals must set the flag before accumulating through it.
     */
    private final AmountDimensionalMap<Object> oriCashAccountDebitTotal = new AmountDimensionalMap<>();
    private final AmountDimensionalMap<Object> oriDesignatedMainAmt = new AmountDimensionalMap<>();
    private final AmountDimensionalMap<Object> oriAmtOnActivities = new AmountDimensionalMap<>();
    private final AmountDimensionalMap<Object> oriNetProfit = new AmountDimensionalMap<>();
    private final AmountDimensionalMap<Object> oriDesignatedSuppAmt = new AmountDimensionalMap<>();

    /**
     * These flags start false and change only through their setters; the empty constructor also
     * leaves every id at zero and the dates null.
     */
    private boolean localSet;
    private boolean existJournalAccount;
    private boolean hashCash;
    private boolean notC_NotPL;
    private boolean hasPL;
    private boolean hashMainCf;
    private boolean plMainCf;
    private boolean hasSuppCf;

    public VoucherSaveValidatorParam() {
    }

    /**
     * Reads every voucher-level value once, so later checks can use the getters without touching
     * the voucher again.
     */
    public VoucherSaveValidatorParam(ExtendedDataEntity dataEntity) {
        this.dataEntity = dataEntity;
        DynamicObject voucher = dataEntity.getDataEntity();
        orgId = voucher.getLong("org_id");
        bookId = voucher.getLong("book_id");
        periodId = voucher.getLong("period_id");
        bookedDate = voucher.getDate("bookeddate");
        bizDate = voucher.getDate("bizdate");
        reverse = voucher.getBoolean("isreverse");
        String sourceType = voucher.getString("sourcetype");
        // A missing source type becomes "" so the comparisons below fail cleanly instead of
        // throwing.
        sourceType = sourceType == null ? "" : sourceType;
        // The length check matters because contains matches substrings: "56" is found in "1256e"
        // but has length 2 and is refused, and "" (contained in every string) is refused too, so
        // only a single listed character counts.
        finalProcess = sourceType.length() == 1 && FINAL_PROCESS_SOURCE_TYPES.contains(sourceType);
        dap = "4".equals(sourceType);
        synVoucher = "a".equals(sourceType);
        DynamicObject book = voucher.getDynamicObject("book");
        // A missing book means not a budget book.
        budget = book != null && book.getBoolean("isbudget");
        baseCurId = voucher.getLong("localcur_id");
        // A zero local currency on the voucher falls back to the book's base currency; with no
        // book the id stays 0.
        if (baseCurId == 0 && book != null) {
            baseCurId = book.getLong("basecurrency_id");
        }
        // The scale comes from the voucher's local currency object, independently of where
        // baseCurId came from, so with the id taken from the book the scale stays at its default
        // of 2.
        DynamicObject baseCurrency = voucher.getDynamicObject("localcur");
        if (baseCurrency != null) {
            baseCurrencyScale = baseCurrency.getInt("amtprecision");
        }
        // Asks the cash-flow service once per voucher whether original-currency cash flow is on
        // for this org, book type and period; the result gates every accumulate call.
        enableCFOriCurrency = GLServiceFactory.getService(ICashFlowOriginalCurrencyService.class)
                .enableState(orgId, voucher.getLong("booktype_id"), periodId);
    }

    /** Adds the amount to the map under the currency, when original-currency cash flow is enabled. */
    public void accumulate(AmountDimensionalMap<Object> map, BigDecimal amount, long currencyId) {
        // When disabled, the amount is dropped silently; local totals kept elsewhere are
        // unaffected. For example, with the flag off, accumulating 100 under currency 1 leaves the
        // map as it was.
        if (enableCFOriCurrency) {
            map.accumulate(amount, currencyId);
        }
    }

    /**
     * The only way an instance built with the empty constructor turns original-currency
     * accumulation on.
     */
    public void setEnableCFOriCurrency(boolean enableCFOriCurrency) {
        this.enableCFOriCurrency = enableCFOriCurrency;
    }

    public boolean isEnableCFOriCurrency() {
        return enableCFOriCurrency;
    }

    public ExtendedDataEntity getDataEntity() {
        return dataEntity;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getBookId() {
        return bookId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public long getBaseCurId() {
        return baseCurId;
    }

    public int getBaseCurrencyScale() {
        return baseCurrencyScale;
    }

    public Date getBookedDate() {
        return bookedDate;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public boolean isBudget() {
        return budget;
    }

    public boolean isFinalProcess() {
        return finalProcess;
    }

    public boolean isDap() {
        return dap;
    }

    public boolean isReverse() {
        return reverse;
    }

    public boolean isSynVoucher() {
        return synVoucher;
    }

    /**
     * The returned array is the field itself: a caller adds debit amounts into index 0 and credit
     * amounts into index 1, and the final field cannot be swapped for another array.
     */
    public BigDecimal[] getTotal() {
        return total;
    }

    /**
     * Also live: index 0 is activity cash flow, 1 net profit, 2 supplementary, each updated in
     * place by the caller.
     */
    public BigDecimal[] getCashAmt() {
        return cashAmt;
    }

    public BigDecimal getCashtotalamt() {
        return cashtotalamt;
    }

    public void setCashtotalamt(BigDecimal cashtotalamt) {
        this.cashtotalamt = cashtotalamt;
    }

    public BigDecimal getCashtotalused() {
        return cashtotalused;
    }

    public void setCashtotalused(BigDecimal cashtotalused) {
        this.cashtotalused = cashtotalused;
    }

    public String getVdesc() {
        return vdesc;
    }

    public void setVdesc(String vdesc) {
        this.vdesc = vdesc;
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

    public boolean isLocalSet() {
        return localSet;
    }

    public void setLocalSet(boolean localSet) {
        this.localSet = localSet;
    }

    public boolean isExistJournalAccount() {
        return existJournalAccount;
    }

    public void setExistJournalAccount(boolean existJournalAccount) {
        this.existJournalAccount = existJournalAccount;
    }

    public boolean isHashCash() {
        return hashCash;
    }

    public void setHashCash(boolean hashCash) {
        this.hashCash = hashCash;
    }

    public boolean isNotC_NotPL() {
        return notC_NotPL;
    }

    public void setNotC_NotPL(boolean notC_NotPL) {
        this.notC_NotPL = notC_NotPL;
    }

    public boolean isHasPL() {
        return hasPL;
    }

    public void setHasPL(boolean hasPL) {
        this.hasPL = hasPL;
    }

    public boolean isHashMainCf() {
        return hashMainCf;
    }

    public void setHashMainCf(boolean hashMainCf) {
        this.hashMainCf = hashMainCf;
    }

    public boolean isPlMainCf() {
        return plMainCf;
    }

    public void setPlMainCf(boolean plMainCf) {
        this.plMainCf = plMainCf;
    }

    public boolean isHasSuppCf() {
        return hasSuppCf;
    }

    public void setHasSuppCf(boolean hasSuppCf) {
        this.hasSuppCf = hasSuppCf;
    }
}
