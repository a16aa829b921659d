/*
 * Wraps one voucher entry row and caches its frequently read values when it is built: sequence,
 * account, main cash-flow item, currency, local and original debit and credit amounts, and
 * cash-flow amounts. Most getters return those cached copies, while getDebit, getCredit,
 * getAmount, getEntryDC and getBizDate read the underlying row on every call. Setters differ in
 * how far they reach. setDebitOriAmt and setCreditOriAmt write both the cache and the row, most
 * other setters change only the cached field, and setDynamicObject writes the row and then reloads
 * the account or auxiliary cache.
 */
package kd.fi.gl.voucher.validate;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.business.vo.voucher.Amount;
import kd.fi.gl.business.vo.voucher.AmountField;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;
import kd.fi.gl.wrap.DynWrapper;
import kd.fi.gl.wrap.EntryWrapper;

public class VchEntryWrapper extends EntryWrapper implements IVoucherEntry {
    private int seq;
    private AccountWrapper account;
    private CfMainItemWrapper cfMainItem;
    private long accId;
    private String accNum;
    private long cfMainItemId;
    private String cfMainItemNum;
    private DynWrapper currency;
    private long currencyId;
    /**
     * Zero whenever the entry has neither a main nor a supplementary cash-flow item; otherwise it
     * is copied from maincfcurrency_id at construction.
     */
    private long cfOriCurrencyId;
    private DynWrapper flexObj;
    private BigDecimal debitLocAmt;// 借方本位币金额 debitlocal
    private BigDecimal creditLocAmt;// 贷方本位币金额 creditlocal
    private BigDecimal debitOriAmt;// 借方原币金额
    private BigDecimal creditOriAmt;// 贷方原币金额
    private Date expireDate;
    // 第一现金流量项目
    private DynWrapper mainCfItem;
    // 第二现金流量项目
    private DynWrapper suppCfItem;
    // 第一现金流量项目对应的金额 maincfamount
    private BigDecimal mainCfAmt;
    // 第二现金流量项目对应的金额 suppcfamount
    private BigDecimal suppCfAmt;
    // 第一现金流量项目对应的原币金额 maincforiamount
    private BigDecimal mainCfOriAmt;
    // 第二现金流量项目对应的原币金额 suppcforiamount
    private BigDecimal suppCfOriAmt;
    private long descFlexesId;

    public VchEntryWrapper(DynamicObject entryDyn) {
        super(entryDyn);
        initValue();
    }

    /**
     * Runs once from the constructor, and cfOriCurrencyId depends on mainCfItem and suppCfItem
     * having been read before it.
     */
    private void initValue() {
        this.seq = getInt("seq");
        initAccValue();
        initCfMainItemValue();
        this.currency = getDynWrapper("currency");
        this.currencyId = getLong("currency.id");
        initFlexValue();
        this.debitLocAmt = getBigDecimal("debitlocal");
        this.creditLocAmt = getBigDecimal("creditlocal");
        this.debitOriAmt = getBigDecimal("debitori");
        this.creditOriAmt = getBigDecimal("creditori");
        this.expireDate = getDate("expiredate");
        this.mainCfItem = getDynWrapper("maincfitem");
        this.suppCfItem = getDynWrapper("suppcfitem");
        // Example: an entry with only suppcfitem set still reads maincfcurrency_id, because either
        // item being present is enough to skip the zero default.
        if (this.mainCfItem == null && this.suppCfItem == null) {
            this.cfOriCurrencyId = 0L;
        } else {
            this.cfOriCurrencyId = getLong("maincfcurrency_id");
        }
        this.mainCfAmt = getBigDecimal("maincfamount");
        this.suppCfAmt = getBigDecimal("suppcfamount");
        this.mainCfOriAmt = getBigDecimal("maincforiamount");
        this.suppCfOriAmt = getBigDecimal("suppcforiamount");
        this.descFlexesId = getLong("descflexes.id");
    }

    private void initCfMainItemValue() {
        // The flag false is passed as is to CfMainItemWrapper.create, and the id and number are
        // then read separately from the same maincfitem reference.
        this.cfMainItem = CfMainItemWrapper.create(getDynamicObject("maincfitem"), false);
        this.cfMainItemId = getLong("maincfitem.id");
        this.cfMainItemNum = getString("maincfitem.number");
    }

    private void initAccValue() {
        // setDynamicObject runs this again when the account is replaced, so account, accId and
        // accNum stay consistent with the row.
        this.account = AccountWrapper.create(this.getDynamicObject("account"), false);
        this.accId = getLong("account.id");
        this.accNum = getString("account.number");
    }

    private void initFlexValue() {
        this.flexObj = getDynWrapper("assgrp");
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public AccountWrapper getAccount() {
        return account;
    }

    public void setAccount(AccountWrapper account) {
        this.account = account;
    }

    public CfMainItemWrapper getCfMainItem() {
        return cfMainItem;
    }

    public void setCfMainItem(CfMainItemWrapper cfMainItem) {
        this.cfMainItem = cfMainItem;
    }

    public long getAccId() {
        return accId;
    }

    public void setAccId(long accId) {
        this.accId = accId;
    }

    public long getCfMainItemId() {
        return cfMainItemId;
    }

    public void setCfMainItemId(long cfMainItemId) {
        this.cfMainItemId = cfMainItemId;
    }

    public String getAccNum() {
        return accNum;
    }

    public String getCfMainItemNum() {
        return cfMainItemNum;
    }

    public void setCfMainItemNum(String cfMainItemNum) {
        this.cfMainItemNum = cfMainItemNum;
    }

    public DynWrapper getCurrency() {
        return currency;
    }

    public void setCurrency(DynWrapper currency) {
        this.currency = currency;
    }

    @Override
    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public long getCfOriCurrencyId() {
        return cfOriCurrencyId;
    }

    public void setCfOriCurrencyId(long cfOriCurrencyId) {
        this.cfOriCurrencyId = cfOriCurrencyId;
    }

    public DynWrapper getFlexObj() {
        return flexObj;
    }

    public BigDecimal getDebitLocAmt() {
        return debitLocAmt;
    }

    public BigDecimal getCreditLocAmt() {
        return creditLocAmt;
    }

    public BigDecimal getDebitOriAmt() {
        return debitOriAmt;
    }

    /**
     * Writes both the cached value and the row's debitori field, so getDebitOriAmt and reads of
     * the row agree afterwards.
     */
    public void setDebitOriAmt(BigDecimal debitOriAmt) {
        this.debitOriAmt = debitOriAmt;
        this.set("debitori", debitOriAmt);
    }

    public BigDecimal getCreditOriAmt() {
        return creditOriAmt;
    }

    public void setCreditOriAmt(BigDecimal creditOriAmt) {
        this.creditOriAmt = creditOriAmt;
        this.set("creditori", creditOriAmt);
    }

    public Date getExpireDate() {
        return expireDate;
    }

    /**
     * Changes only the cached value and leaves the row's expiredate untouched, so getExpireDate
     * and the row can differ after this call.
     */
    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public DynWrapper getMainCfItem() {
        return mainCfItem;
    }

    public void setMainCfItem(DynWrapper mainCfItem) {
        this.mainCfItem = mainCfItem;
    }

    public DynWrapper getSuppCfItem() {
        return suppCfItem;
    }

    public void setSuppCfItem(DynWrapper suppCfItem) {
        this.suppCfItem = suppCfItem;
    }

    public BigDecimal getMainCfAmt() {
        return mainCfAmt;
    }

    /**
     * Like the other plain setters, this leaves maincfamount on the row unchanged.
     */
    public void setMainCfAmt(BigDecimal mainCfAmt) {
        this.mainCfAmt = mainCfAmt;
    }

    public BigDecimal getSuppCfAmt() {
        return suppCfAmt;
    }

    public BigDecimal getMainCfOriAmt() {
        return mainCfOriAmt;
    }

    public BigDecimal getSuppCfOriAmt() {
        return suppCfOriAmt;
    }

    public long getDescFlexesId() {
        return descFlexesId;
    }

    public void setDescFlexesId(long descFlexesId) {
        this.descFlexesId = descFlexesId;
    }

    /**
     * Reads the row field named by the AmountField on each call rather than a cached amount, so
     * values written through set or setBigDecimal are seen immediately.
     */
    @Override
    public BigDecimal getDebit(AmountField field) {
        return getBigDecimal(field.getDebitField());
    }

    @Override
    public BigDecimal getCredit(AmountField field) {
        return getBigDecimal(field.getCreditField());
    }

    @Override
    public Amount getAmount(AmountField field) {
        // Builds a new Amount that pairs the debit and credit fields of the given AmountField,
        // both read from the row at call time.
        return new Amount(getBigDecimal(field.getDebitField()), getBigDecimal(field.getCreditField()));
    }


    /**
     * Writes straight to the row without touching any cached amount, so getDebitLocAmt and similar
     * getters keep their constructor-time values.
     */
    public void setBigDecimal(String field, BigDecimal decimal) {
        super.set(field, decimal);
    }

    @Override
    public String getEntryDC() {
        return getString("entrydc");
    }

    @Override
    public Date getBizDate(){
        return getDate("ebizdate");
    }

    /**
     * Writes only the row's ebizdate field, and getBizDate reads it back from the row, so no cache
     * needs updating.
     */
    public void setBizDate(Date bizDate) {
        set("ebizdate",bizDate);
    }

    /**
     * Only account and assgrp refresh their caches; replacing maincfitem or currency here updates
     * the row but leaves cfMainItem, currency and their ids unchanged.
     */
    @Override
    public void setDynamicObject(String key, DynamicObject value) {
        super.setDynamicObject(key, value);
        // 基础资料变更后刷新缓存的字段
        switch (key) {
            case "account":
                initAccValue();
                break;
            case "assgrp":
                initFlexValue();
        }
    }
}
