/*
 * An entry of a voucher being generated (a row of gl_voucher's entries).
 */
package kd.fi.gl.common;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.util.CommonAssistUtil;

/**
 * Wraps one row that is already in the voucher's entries collection, so each setter writes
 * straight into the voucher that is later saved, with no separate copy to sync.
 */
public class VoucherEntryInfo {
    private final DynamicObject entry;

    /**
     * Package-private: rows come from VoucherInfo.createNewEntry, which adds the row to the
     * voucher and keeps this wrapper in its entry list.
     */
    VoucherEntryInfo(DynamicObject entry) {
        this.entry = entry;
    }

    public void set(String field, Object value) {
        entry.set(field, value);
    }

    public BigDecimal getBigDecimal(String field) {
        return entry.getBigDecimal(field);
    }

    public void setDesc(String desc) {
        entry.set("edescription", desc);
    }

    public void setAccount(Long accountId) {
        entry.set("account", accountId);
    }

    public void setAssgrp(Long assgrpId) {
        entry.set("assgrp", assgrpId);
    }

    public void setCurency(Long currencyId) {
        entry.set("currency", currencyId);
    }

    public void setUnit(Long unitId) {
        entry.set("measureunit", unitId);
    }

    public void setQty(BigDecimal qty) {
        entry.set("quantity", qty);
    }

    public void setEntryDC(String dc) {
        entry.set("entrydc", dc);
    }

    /**
     * Writes debitori and creditori together, so a call with one side given and the other side
     * zero keeps only one side set.
     */
    public void setOriAmt(BigDecimal debit, BigDecimal credit) {
        entry.set("debitori", debit);
        entry.set("creditori", credit);
    }

    /** The common assist of the slot (1, 2, ...). */
    public void setComAssist(int index, Long valueId) {
        entry.set(CommonAssistUtil.getComassistField(index), valueId);
    }
}
