/*
 * Holds per-voucher state shared among voucher validators, on top of the generic
 * extended-data-entity wrapper. The constructor builds a VchDynWrapper over the voucher object,
 * plus a message builder that the entry error buffer also uses. Header values such as org, book
 * type, period, booked date and the local-set flag are delegated to VchDynWrapper on each call.
 * The other fields start empty, false, zero or null, and callers fill them through setters or by
 * changing the returned collections, so a reader must run after the step that sets its value.
 */
package kd.fi.gl.voucher.validate;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.fi.gl.business.vo.voucher.AmountField;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.util.VoucherEntriesSummary;
import kd.fi.gl.validate.bigdata.ExtDataEntityWrapper;
import kd.fi.gl.voucher.util.LocalAmountAggregator;
import kd.fi.gl.voucher.validate.entry.amountKey.ISumKeyCalc;

/**
 * 扩展ExtDataEntityWrapper支持凭证独有的属性
 */
public class VchExtDataEntityWrapper extends ExtDataEntityWrapper {

    private final VchDynWrapper vchDynWrapper;
    private final VoucherValidateMsgBuilder msgBuilder;
    private final EntryErrorBuffer entryErrorBuffer;
    /**
     * Stays null until setLocalAmountFields is called, because nothing in this class fills it.
     */
    private List<AmountField> localAmountFields;

    /**
     * 凭证行按借贷方向汇总的金额信息。
     */
    private VoucherEntriesSummary voucherEntriesSummary;
    /**
     * 对借方或贷方金额进行汇总
     */
    private List<LocalAmountAggregator> localAmtAggregators;

    public VchExtDataEntityWrapper(ExtendedDataEntity extendedDataEntity) {
        super(extendedDataEntity);
        this.vchDynWrapper = new VchDynWrapper(getDyn());
        this.msgBuilder = new VoucherValidateMsgBuilder();
        // The buffer receives this same msgBuilder instance, so entry-level and voucher-level
        // messages are built through one object.
        this.entryErrorBuffer = new EntryErrorBuffer(this.msgBuilder);
    }

    public VchDynWrapper getVchDynWrapper() {
        return vchDynWrapper;
    }

    public VoucherValidateMsgBuilder getMsgBuilder() {
        return msgBuilder;
    }

    public EntryErrorBuffer getEntryErrorBuffer() {
        return entryErrorBuffer;
    }

    public long getOrgId() {
        return getVchDynWrapper().getOrgId();
    }

    public long getBookTypeId() {
        return getVchDynWrapper().getBookTypeId();
    }

    public long getPeriodId() {
        return getVchDynWrapper().getPeriodId();
    }

    public Date getBookedDate() {
        return getVchDynWrapper().getBookedDate();
    }

    /**
     * The flag is stored on VchDynWrapper rather than here, so any code holding that wrapper sees
     * the same value.
     */
    public void setLocalSet(boolean localSet) {
        getVchDynWrapper().setLocalSet(localSet);
    }

    public boolean isLocalSet() {
        return getVchDynWrapper().isLocalSet();
    }
    private boolean existsOnBalanceSheetAccount = false;
    private boolean existsOffBalanceSheetAccount = false;
    private boolean amountNonMustInput;
    private boolean multiCurrency = false;
    private boolean isBudget;
    private int oriAmtPrecision;
    /**
     * These are two counters with no setter: callers update elements of the array returned by
     * getEntryCountWithDc, which is this same instance.
     */
    private final int[] entryCountWithDc = new int[]{0,0};
    private int entryCount = 0;
    /**
     * Final sets exposed through their getters; callers add account numbers to them directly, and
     * the sets can never be replaced.
     */
    private final Set<String> debitAccNumSet = new HashSet<>(8);
    private final Set<String> creditAccNumSet = new HashSet<>(8);
    /**
     * Boxed and starting at 0L rather than null, so callers can unbox it even if the setter was
     * never called, though the setter itself accepts null.
     */
    private Long currencyIdForCheckOriAmount = 0L;
    private List<Long> acAccMasterIdList;
    private ComAssistTable accountTable;
    private List<ISumKeyCalc<?>> sumKeyCalcs;
    private List<ISumKeyCalc<?>> cfOriSumKeyCalcs;
    private CheckableSource checkableSource;



    /**
     * Holds whatever precision the setter received, and it is zero until then.
     */
    public int getOriAmtPrecision() {
        return oriAmtPrecision;
    }

    public void setOriAmtPrecision(int oriAmtPrecision) {
        this.oriAmtPrecision = oriAmtPrecision;
    }

    public List<ISumKeyCalc<?>> getSumKeyCalcs() {
        return sumKeyCalcs;
    }

    public void setSumKeyCalcs(List<ISumKeyCalc<?>> sumKeyCalcs) {
        this.sumKeyCalcs = sumKeyCalcs;
    }

    public List<ISumKeyCalc<?>> getCfOriSumKeyCalcs() {
        return cfOriSumKeyCalcs;
    }

    public void setCfOriSumKeyCalcs(List<ISumKeyCalc<?>> cfOriSumKeyCalcs) {
        this.cfOriSumKeyCalcs = cfOriSumKeyCalcs;
    }

    public VoucherEntriesSummary getVoucherEntriesSummary() {
        return voucherEntriesSummary;
    }

    public void setVoucherEntriesSummary(VoucherEntriesSummary voucherEntriesSummary) {
        this.voucherEntriesSummary = voucherEntriesSummary;
    }

    public int[] getEntryCountWithDc() {
        return entryCountWithDc;
    }

    public boolean isExistsOnBalanceSheetAccount() {
        return existsOnBalanceSheetAccount;
    }

    public void setExistsOnBalanceSheetAccount(boolean existsOnBalanceSheetAccount) {
        this.existsOnBalanceSheetAccount = existsOnBalanceSheetAccount;
    }

    public boolean isExistsOffBalanceSheetAccount() {
        return existsOffBalanceSheetAccount;
    }

    public void setExistsOffBalanceSheetAccount(boolean existsOffBalanceSheetAccount) {
        this.existsOffBalanceSheetAccount = existsOffBalanceSheetAccount;
    }

    public int getEntryCount() {
        return entryCount;
    }

    public void setEntryCount(int entryCount) {
        this.entryCount = entryCount;
    }

    public Set<String> getDebitAccNumSet() {
        return debitAccNumSet;
    }

    public Set<String> getCreditAccNumSet() {
        return creditAccNumSet;
    }

    /**
     * Each source-type check compares a fixed string to the code from VchDynWrapper with equals,
     * so a null source type yields false rather than an exception.
     */
    public boolean isProfitVch() {
        return "1".equals(getVchDynWrapper().getSourceType());
    }

    public boolean isExchangeRateVch() {
        return "2".equals(getVchDynWrapper().getSourceType());
    }

    public boolean isAmortVch() {
        return "5".equals(getVchDynWrapper().getSourceType());
    }

    public boolean isAutoTransVch() {
        return "6".equals(getVchDynWrapper().getSourceType());
    }

    public boolean isReClassVch() {
        return "e".equals(getVchDynWrapper().getSourceType());
    }

    /**
     * True for source types 1, 2, 5, 6 and e; the c and a codes checked below are not counted.
     */
    public boolean isFinalProcessVch() {
        return isProfitVch() || isExchangeRateVch() || isAmortVch() || isAutoTransVch() || isReClassVch();
    }

    public boolean isCarryOverVch() {
        return "c".equals(getVchDynWrapper().getSourceType());
    }

    public boolean isSynVoucher() {
        return "a".equals(getVchDynWrapper().getSourceType());
    }

    public boolean isAmountNonMustInput() {
        return amountNonMustInput;
    }

    public void setAmountNonMustInput(boolean amountNonMustInput) {
        this.amountNonMustInput = amountNonMustInput;
    }

    public boolean isMultiCurrency() {
        return multiCurrency;
    }

    public void setMultiCurrency(boolean multiCurrency) {
        this.multiCurrency = multiCurrency;
    }

    public Long getCurrencyIdForCheckOriAmount() {
        return currencyIdForCheckOriAmount;
    }

    public void setCurrencyIdForCheckOriAmount(Long currencyIdForCheckOriAmount) {
        this.currencyIdForCheckOriAmount = currencyIdForCheckOriAmount;
    }

    public List<Long> getAcAccMasterIdList() {
        return acAccMasterIdList;
    }

    public void setAcAccMasterIdList(List<Long> acAccMasterIdList) {
        this.acAccMasterIdList = acAccMasterIdList;
    }

    public ComAssistTable getAccountTable() {
        return accountTable;
    }

    public void setAccountTable(ComAssistTable accountTable) {
        this.accountTable = accountTable;
    }

    /**
     * Unlike the account-number sets, this one can be replaced, so a caller holding the old
     * reference will not see entries added after setEntryOidSet.
     */
    private Set<Object> entryOidSet = new HashSet<>();

    public Set<Object> getEntryOidSet() {
        return entryOidSet;
    }

    public void setEntryOidSet(Set<Object> entryOidSet) {
        this.entryOidSet = entryOidSet;
    }

    public boolean isBudget() {
        return isBudget;
    }

    public void setBudget(boolean budget) {
        isBudget = budget;
    }


    /**
     * Returns null if setCheckableSource has not been called.
     */
    public CheckableSource getCheckableSource() {
        return checkableSource;
    }

    public void setCheckableSource(CheckableSource checkableSource) {
        this.checkableSource = checkableSource;
    }

    public List<AmountField> getLocalAmountFields() {
        return localAmountFields;
    }

    public void setLocalAmountFields(List<AmountField> localAmountFields) {
        this.localAmountFields = localAmountFields;
    }

    /**
     * Returns the stored list itself, since this class does no aggregation of its own.
     */
    public List<LocalAmountAggregator> getLocalAmtAggregators() {
        return localAmtAggregators;
    }

    public void setLocalAmtAggregators(List<LocalAmountAggregator> localAmtAggregators) {
        this.localAmtAggregators = localAmtAggregators;
    }
}
