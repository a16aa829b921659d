/*
 * A notice in the check: the notice row with what the check compares. Amounts are signed by the
 * entry direction (entrydc "1" debit +, "-1" credit -); two notices may offset each other when they
 * share the sending and receiving org and the item (getItemId) that the notice kind names.
 */
package kd.fi.gl.checkstatus.checkinfo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractNotice {
    private final DynamicObject dataEntity;
    private boolean checked;

    protected AbstractNotice(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    /** The id of the item the notice is on: the account, or the cash-flow item. */
    protected abstract long getItemId();

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Long getVoucherId() {
        return dataEntity.getLong("voucher");
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /** Sending org, receiving org and item: notices that may offset each other in local currency. */
    public List<Long> getLocKey() {
        return Arrays.asList(dataEntity.getLong("sendorg_id"), dataEntity.getLong("receiveorg_id"), getItemId());
    }

    /** The local key and the currency: notices that may offset each other in original currency. */
    public List<Long> getOriKey() {
        return Arrays.asList(dataEntity.getLong("sendorg_id"), dataEntity.getLong("receiveorg_id"), getItemId(),
                dataEntity.getLong("currency_id"));
    }

    public BigDecimal getSignedAmount() {
        return signed(dataEntity.getBigDecimal("amount"));
    }

    public BigDecimal getSignedLocalAmount() {
        return signed(dataEntity.getBigDecimal("localamount"));
    }

    private BigDecimal signed(BigDecimal amount) {
        return "-1".equals(dataEntity.getString("entrydc")) ? amount.negate() : amount;
    }
}
