/*
 * Exposes one voucher entry row of a Row-based data set as typed, read-only values for voucher
 * validation. The constructor copies fixed column positions into fields once. The account and main
 * cash-flow item wrappers and the supplementary cash-flow item object are not read from the row
 * and stay null until a caller sets them. Amount lookups by AmountField, the entry direction and
 * the business date read the row on each call instead. Write methods throw, so the row cannot be
 * changed through this type.
 */
package kd.fi.gl.voucher.validate;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Optional;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.business.vo.voucher.Amount;
import kd.fi.gl.business.vo.voucher.AmountField;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;
import kd.fi.gl.validate.bigdata.RowWrapper;
import kd.fi.gl.wrap.DynWrapper;

import org.apache.commons.lang3.NotImplementedException;

/**
 * 自定义凭证校验行
 */
public class VoucherRowWrapper extends RowWrapper implements IVoucherEntry {
    private long entryId;

    private AccountWrapper account;
    private CfMainItemWrapper cfMainItem;

    private int seq;
    private long accId;
    private long cfMainItemId;
    private long currencyId;

    private long cfOriCurrencyId;
    private int curAmtPrecision;
    private long flexGroupId;
    private long cfFlexGroupId;
    private String direction;
    private BigDecimal debitLocAmt;
    private BigDecimal creditLocAmt;
    private BigDecimal debitOriAmt;
    private BigDecimal creditOriAmt;
    private Date expireDate;

    // 现金流量主表项
    private long mainCfItemId;
    /**
     * Supplementary cash-flow item id; the object in suppCfItem is set separately and is not
     * checked against this id.
     */
    private long suppCfItemId;
    private DynamicObject suppCfItem;
    private BigDecimal mainCfAmt;
    private BigDecimal suppCfAmt;
    private BigDecimal mainCfOriAmt;
    private BigDecimal suppCfOriAmt;
    // 描述信息
    private long descFlexesId;
    private long descFlexGrpId;

    public VoucherRowWrapper(Row row) {
        super(row);
        initValue();
    }

    private void initValue() {
        // Column positions are fixed, so the row's select order must match them; moving a column
        // shifts every value read here.
        entryId = getRow().getLong(8);
        seq = getRow().getInteger(9);
        accId = getRow().getLong(7);
        cfMainItemId = getRow().getLong(14);
        currencyId = getRow().getLong(26);

        cfOriCurrencyId = getRow().getLong(36);
        // A null precision column is stored as 0 rather than failing on unboxing.
        curAmtPrecision = getRow().getInteger(30) == null ? 0 : getRow().getInteger(30);
        flexGroupId = getRow().getLong(24);
        cfFlexGroupId = getRow().getLong(15);
        direction = getRow().getString(23);
        debitLocAmt = getRow().getBigDecimal(12);
        creditLocAmt = getRow().getBigDecimal(10);
        debitOriAmt = getRow().getBigDecimal(13);
        creditOriAmt = getRow().getBigDecimal(11);

        expireDate = getRow().getDate(21);

        // Reads column 14 again, so mainCfItemId always equals cfMainItemId.
        mainCfItemId = getRow().getLong(14);
        mainCfAmt = getRow().getBigDecimal(16);
        mainCfOriAmt = getRow().getBigDecimal(37);
        suppCfItemId = getRow().getLong(17);
        suppCfAmt = getRow().getBigDecimal(18);
        suppCfOriAmt = getRow().getBigDecimal(38);

        // 描述信息
        descFlexesId = getRow().getLong(33);
        descFlexGrpId = getRow().getLong(34);

    }

    public long getEntryId() {
        return entryId;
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

    public int getSeq() {
        return seq;
    }

    public long getAccId() {
        return accId;
    }

    public long getCfMainItemId() {
        return cfMainItemId;
    }

    @Override
    public long getCurrencyId() {
        return currencyId;
    }

    public long getCfOriCurrencyId() {
        return cfOriCurrencyId;
    }

    public int getCurAmtPrecision() {
        return curAmtPrecision;
    }

    public long getFlexGroupId() {
        return flexGroupId;
    }

    public long getCfFlexGroupId() {
        return cfFlexGroupId;
    }

    public String getDirection() {
        return direction;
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

    public BigDecimal getCreditOriAmt() {
        return creditOriAmt;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public long getMainCfItemId() {
        return mainCfItemId;
    }

    public long getSuppCfItemId() {
        return suppCfItemId;
    }

    /**
     * Returns null until setCfMainItem has been called with a wrapper; otherwise returns the
     * wrapped dynamic object.
     */
    public DynamicObject getMainCfItem() {
        return (DynamicObject) Optional.ofNullable(cfMainItem).map(DynWrapper::getDyn).orElse(null);
    }

    public DynamicObject getSuppCfItem() {
        return suppCfItem;
    }

    public void setSuppCfItem(DynamicObject suppCfItem) {
        this.suppCfItem = suppCfItem;
    }

    public BigDecimal getMainCfAmt() {
        return mainCfAmt;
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

    public long getDescFlexGrpId() {
        return descFlexGrpId;
    }

    /**
     * Looks the value up by the debit property's full name, not by column index, so that name must
     * exist in the row.
     */
    @Override
    public BigDecimal getDebit(AmountField field) {
        return getBigDecimal(field.getDebitProp().toFullName());
    }

    @Override
    public BigDecimal getCredit(AmountField field) {
        return getBigDecimal(field.getCreditProp().toFullName());
    }

    /**
     * Builds an Amount from both name lookups, debit first, then credit.
     */
    @Override
    public Amount getAmount(AmountField field) {
        return new Amount(getBigDecimal(field.getDebitProp().toFullName()),
                getBigDecimal(field.getCreditProp().toFullName()));
    }

    /**
     * Both generic setters always throw NotImplementedException, so callers that try to write
     * values through IVoucherEntry fail on this type.
     */
    public void set(String key, Object value) {
        throw new NotImplementedException();
    }

    public void setBigDecimal(String field, BigDecimal decimal) {
        throw new NotImplementedException();
    }

    /**
     * Reads column 23 from the row on each call, the same column cached in direction.
     */
    @Override
    public String getEntryDC() {
        return getString(23);
    }

    /**
     * The business date comes from column 35, which initValue never caches.
     */
    @Override
    public Date getBizDate() {
        return getDate(35);
    }

    /**
     * Always throws UnsupportedOperationException; the business date can only be read.
     */
    public void setBizDate(Date bizDate) {
        throw new UnsupportedOperationException();
    }
}
