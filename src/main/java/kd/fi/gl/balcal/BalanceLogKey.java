/*
 * The dimensions of a balance log: voucher, org, book type, period, account, account table,
 * currency, assist group, measure unit and the common assists.
 */
package kd.fi.gl.balcal;

import java.util.Arrays;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.comassist.ComassistMidTransterModel;

public class BalanceLogKey implements Key {

    private final Long[] values;

    /** A row of a voucher query (aliases id, org, booktype, period, account, currency, assgrp, measureunit, comassist<n>). */
    public BalanceLogKey(Row row, long acctTableId, ComassistMidTransterModel comassist) {
        this(new Long[] {row.getLong("id"), row.getLong("org"), row.getLong("booktype"), row.getLong("period"),
                row.getLong("account"), acctTableId, row.getLong("currency"), row.getLong("assgrp"),
                row.getLong("measureunit")}, comassist.values(row));
    }

    /** An entry of a loaded voucher; its account table is not at hand and stays 0. */
    public BalanceLogKey(DynamicObject vch, DynamicObject entry, ComassistMidTransterModel comassist) {
        this(new Long[] {vch.getLong("id"), vch.getLong("org_id"), vch.getLong("booktype_id"), vch.getLong("period_id"),
                entry.getLong("account_id"), 0L, entry.getLong("currency_id"), entry.getLong("assgrp_id"),
                entry.getLong("measureunit_id")}, comassist.values(entry));
    }

    private BalanceLogKey(Long[] head, Long[] comassists) {
        values = Arrays.copyOf(head, head.length + comassists.length);
        System.arraycopy(comassists, 0, values, head.length, comassists.length);
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i] == null ? 0L : values[i];
        }
    }

    @Override
    public Long[] getKeyValues() {
        return values;
    }

    public Long getOrgId() {
        return values[1];
    }

    public Long getBookTypeId() {
        return values[2];
    }

    public Long getPeriodId() {
        return values[3];
    }

    public Long getAccountId() {
        return values[4];
    }

    public Long getAssgrpId() {
        return values[7];
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BalanceLogKey && Arrays.equals(values, ((BalanceLogKey) o).values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }
}
