/*
 * The amounts of one balance log row: debit and credit in original and local currency and in
 * quantity, the amounts of the further local currencies, the number of entries behind them
 * (negative for entries taken out), the business date, and the write-off fields (acccalculated
 * "1": nothing for the account-current write-off to do).
 */
package kd.fi.gl.balcal;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.fi.bd.business.vo.MetaField;

/**
 * Every amount starts at zero and each setter turns null into zero, so add, negate and isZero
 * never meet a null amount.
 */
public class BalanceLog implements Log {

    private BigDecimal debitFor = BigDecimal.ZERO;
    private BigDecimal creditFor = BigDecimal.ZERO;
    private BigDecimal debitLocal = BigDecimal.ZERO;
    private BigDecimal creditLocal = BigDecimal.ZERO;
    private BigDecimal debitQty = BigDecimal.ZERO;
    private BigDecimal creditQty = BigDecimal.ZERO;
    /**
     * Further local-currency amounts are keyed by the field's meta id; a field never put reads as
     * zero.
     */
    private final Map<String, BigDecimal> mulLocalAmts = new HashMap<>(4);
    private int count;
    private Date bizDate;
    private String acccalculated = "1";
    private Long accassgrp = 0L;

    /**
     * Maps null to zero, so the stored amounts stay non-null.
     */
    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    public BigDecimal getDebitFor() {
        return debitFor;
    }

    public void setDebitFor(BigDecimal debitFor) {
        this.debitFor = nz(debitFor);
    }

    public BigDecimal getCreditFor() {
        return creditFor;
    }

    public void setCreditFor(BigDecimal creditFor) {
        this.creditFor = nz(creditFor);
    }

    public BigDecimal getDebitLocal() {
        return debitLocal;
    }

    public void setDebitLocal(BigDecimal debitLocal) {
        this.debitLocal = nz(debitLocal);
    }

    public BigDecimal getCreditLocal() {
        return creditLocal;
    }

    public void setCreditLocal(BigDecimal creditLocal) {
        this.creditLocal = nz(creditLocal);
    }

    public BigDecimal getDebitQty() {
        return debitQty;
    }

    public void setDebitQty(BigDecimal debitQty) {
        this.debitQty = nz(debitQty);
    }

    public BigDecimal getCreditQty() {
        return creditQty;
    }

    public void setCreditQty(BigDecimal creditQty) {
        this.creditQty = nz(creditQty);
    }

    /**
     * A second put for the same meta id replaces the first amount rather than adding to it.
     */
    public void putMulLocalAmt(MetaField field, BigDecimal amount) {
        mulLocalAmts.put(field.getMetaId(), nz(amount));
    }

    public BigDecimal getMulLocalAmt(MetaField field) {
        return mulLocalAmts.getOrDefault(field.getMetaId(), BigDecimal.ZERO);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public String getAcccalculated() {
        return acccalculated;
    }

    public void setAcccalculated(String acccalculated) {
        this.acccalculated = acccalculated;
    }

    public Long getAccassgrp() {
        return accassgrp;
    }

    public void setAccassgrp(Long accassgrp) {
        this.accassgrp = accassgrp;
    }

    /**
     * Sums the other log into this one; the cast needs the other log to be a BalanceLog. For
     * example, debitFor 10 with count 2 plus debitFor 5 with count 1 gives 15 and 3.
     * Further-currency amounts found in either log are summed per meta id. The business date takes
     * the other log's when it has one, so the last dated log added wins. acccalculated and
     * accassgrp keep this log's values.
     */
    @Override
    public void add(Log other) {
        BalanceLog o = (BalanceLog) other;
        debitFor = debitFor.add(o.debitFor);
        creditFor = creditFor.add(o.creditFor);
        debitLocal = debitLocal.add(o.debitLocal);
        creditLocal = creditLocal.add(o.creditLocal);
        debitQty = debitQty.add(o.debitQty);
        creditQty = creditQty.add(o.creditQty);
        o.mulLocalAmts.forEach((k, v) -> mulLocalAmts.merge(k, v, BigDecimal::add));
        count += o.count;
        if (o.bizDate != null) {
            bizDate = o.bizDate;
        }
    }

    /**
     * Flips every amount and the count, so adding the negated copy takes the log back out. For
     * example, debitFor 10 with count 3 becomes -10 and -3. The business date and the write-off
     * fields stay as they are.
     */
    @Override
    public void negate() {
        debitFor = debitFor.negate();
        creditFor = creditFor.negate();
        debitLocal = debitLocal.negate();
        creditLocal = creditLocal.negate();
        debitQty = debitQty.negate();
        creditQty = creditQty.negate();
        mulLocalAmts.replaceAll((k, v) -> v.negate());
        count = -count;
    }

    /**
     * Only the amounts are tested, by signum, so 0.00 counts as zero; count, date and write-off
     * fields are ignored, so a log with count 1 and all amounts zero is zero.
     */
    @Override
    public boolean isZero() {
        return debitFor.signum() == 0 && creditFor.signum() == 0 && debitLocal.signum() == 0
                && creditLocal.signum() == 0 && debitQty.signum() == 0 && creditQty.signum() == 0
                && mulLocalAmts.values().stream().allMatch(v -> v.signum() == 0);
    }
}
