/*
 * The dimensions of a cash-flow log: voucher, org, book type, period, voucher entry, cash-flow
 * item (master id), local currency, original currency, assist group, account, type (CashStatusType),
 * direction ("1" inflow, "-1" outflow), booked date and the common assists. The account and
 * direction are settled after the key is made, once the voucher's cash entries are known.
 */
package kd.fi.gl.balcal;

import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.comassist.ComassistMidTransterModel;

public class CashflowLogKey implements Key {

    private long voucherId;
    private long orgId;
    private long bookTypeId;
    private long periodId;
    private long vchEntryId;
    private long cfItemId;
    private long currencyId;
    private long oriCurrencyId;
    private long assgrpId;
    private long accountId;
    private String type = "";
    private String dc = "1";
    private Date bookedDate;
    private Long[] comassists;
    private int count = 1;

    /** A row of a voucher query; the original currency is the row's cash-flow currency, else the entry's. */
    public CashflowLogKey(Row row, long itemId, long assgrpId, ComassistMidTransterModel comassist, String type) {
        this(row, itemId, assgrpId, comassist);
        this.type = type;
    }

    public CashflowLogKey(Row row, long itemId, long oriCurrencyId, long assgrpId, ComassistMidTransterModel comassist,
            String type) {
        this(row, itemId, assgrpId, comassist);
        this.oriCurrencyId = oriCurrencyId;
        this.type = type;
    }

    public CashflowLogKey(Row row, long itemMasterId, long assgrpId, ComassistMidTransterModel comassist) {
        voucherId = row.getLong("id");
        orgId = row.getLong("org");
        bookTypeId = row.getLong("booktype");
        periodId = row.getLong("period");
        vchEntryId = row.getLong("entries.id");
        cfItemId = itemMasterId;
        currencyId = row.getLong("localcur");
        oriCurrencyId = oriCurrency(row);
        this.assgrpId = assgrpId;
        accountId = row.getLong("account");
        bookedDate = row.getDate("bookeddate");
        comassists = comassist.values(row);
    }

    public CashflowLogKey(DynamicObject vch, DynamicObject entry, long itemMasterId, long assgrpId,
            ComassistMidTransterModel comassist) {
        voucherId = vch.getLong("id");
        orgId = vch.getLong("org_id");
        bookTypeId = vch.getLong("booktype_id");
        periodId = vch.getLong("period_id");
        vchEntryId = entry.getLong("id");
        cfItemId = itemMasterId;
        currencyId = vch.getLong("localcur_id");
        oriCurrencyId = entry.getLong("maincfcurrency_id") != 0L ? entry.getLong("maincfcurrency_id") : entry.getLong("currency_id");
        this.assgrpId = assgrpId;
        accountId = entry.getLong("account_id");
        bookedDate = vch.getDate("bookeddate");
        comassists = comassist.values(entry);
    }

    private static long oriCurrency(Row row) {
        Long ori = row.getLong("oricurrency");
        return ori != null && ori != 0L ? ori : row.getLong("currency");
    }

    public long getOriCurrencyId() {
        return oriCurrencyId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    /** 1 for a key of entries added, -1 for one of entries taken out. */
    public void setCount(int count) {
        this.count = count;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    /** The values of the columns FVOUCHERID .. FBOOKEDDATE and the common assists. */
    public Object[] getKeyValue() {
        Object[] head = {voucherId, orgId, bookTypeId, periodId, vchEntryId, cfItemId, currencyId, oriCurrencyId,
                assgrpId, accountId, type, dc, bookedDate};
        Object[] all = Arrays.copyOf(head, head.length + comassists.length);
        System.arraycopy(comassists, 0, all, head.length, comassists.length);
        return all;
    }

    /** The values of the columns FVOUCHERID, FORGID, FBOOKTYPEID, FPERIODID, FCFITEMID, FCURRENCYID, FASSGRPID and the common assists. */
    @Override
    public Long[] getKeyValues() {
        Long[] head = {voucherId, orgId, bookTypeId, periodId, cfItemId, currencyId, assgrpId};
        Long[] all = Arrays.copyOf(head, head.length + comassists.length);
        System.arraycopy(comassists, 0, all, head.length, comassists.length);
        return all;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CashflowLogKey && Arrays.equals(getKeyValue(), ((CashflowLogKey) o).getKeyValue());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getKeyValue());
    }
}
