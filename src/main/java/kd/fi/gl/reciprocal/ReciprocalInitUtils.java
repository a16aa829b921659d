/*
 * Ending the reciprocal (account-current) initialisation of an account: its opening items
 * (gl_initacccurrent rows of the account's versions, by master id) become account-current entries
 * (gl_acccurrent, no voucher) of the book. An end after an earlier one first removes the opening
 * items that one saved. The entries of one account are gathered on this thread and saved together.
 */
package kd.fi.gl.reciprocal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.vo.AccCheckAccountInfo;
import kd.fi.gl.accsys.AccountBookInfo;

public final class ReciprocalInitUtils {
    private static final ThreadLocal<List<DynamicObject>> RECORDS = ThreadLocal.withInitial(ArrayList::new);

    private ReciprocalInitUtils() {
    }

    /** Gathers the account's opening items as new account-current entries. */
    public static void handleRecordAddNewByInit(AccountBookInfo book, QFilter orgFilter, QFilter bookTypeFilter, DynamicObject account,
            Long accountTableId, DynamicObject period) {
        for (DynamicObject item : QueryServiceHelper.query("gl_initacccurrent", "account,assgrp,businessnum,amount", new QFilter[] {orgFilter,
                bookTypeFilter, new QFilter("account.masterid", "=", account.getLong("masterid"))})) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("gl_acccurrent");
            record.set("voucherid", 0L);
            record.set("org_id", book.getOrgId());
            record.set("booktype_id", book.getBookTypeId());
            record.set("accounttable_id", accountTableId);
            record.set("account_id", item.getLong("account"));
            record.set("assgrp_id", item.getLong("assgrp"));
            record.set("businessnum", item.getString("businessnum"));
            record.set("amount", item.getBigDecimal("amount"));
            record.set("status", "0");
            RECORDS.get().add(record);
        }
    }

    /** After an earlier end (a state row), the opening items it saved for the account go. */
    public static void handleRecordUpdateByInit(AccountBookInfo book, DynamicObject account, DynamicObject state, DynamicObject period) {
        if (state != null) {
            DB.execute(DBRoute.of("gl"), "delete from t_gl_acccurrent where forgid = ? and fbooktypeid = ? and fvoucherid = 0 and faccountid in"
                    + " (select fid from t_bd_account where fmasterid = ?)", new Object[] {book.getOrgId(), book.getBookTypeId(),
                    account.getLong("masterid")});
        }
    }

    /** Saves the gathered entries. */
    public static void batchSaveReciprocalRecordsEndInitNew(AccountBookInfo book, Long endPeriodId, AccCheckAccountInfo version,
            DynamicObject state) {
        List<DynamicObject> records = RECORDS.get();
        try {
            if (!records.isEmpty()) {
                SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
            }
        } finally {
            RECORDS.remove();
        }
    }

    /**
     * The balance carry-over vouchers of the period (gl_balcarryoverlog) with entries on the
     * account's versions: billno, ispost. The assist filters, the fifth argument and the tree
     * assists do not narrow it.
     */
    public static DataSet queryCarryOverVch(AccountBookInfo book, DynamicObject account, List<AssistFilterEntry> assistFilters, Long periodId,
            Object unused, Map<String, String> flexToEntryId, List<String> treeAssists) {
        return DB.queryDataSet(ReciprocalInitUtils.class.getName(), DBRoute.of("gl"), "select v.fbillno billno, v.fispost ispost from t_gl_voucher v"
                + " where v.fid in (select fvoucherid from t_gl_balcarryoverlog where forgid = ? and fbooktypeid = ? and fperiodid = ?) and exists"
                + " (select 1 from t_gl_voucherentry e join t_bd_account a on a.fid = e.faccountid where e.fid = v.fid and a.fmasterid = ?)",
                new Object[] {book.getOrgId(), book.getBookTypeId(), periodId, account.getLong("masterid")});
    }
}
