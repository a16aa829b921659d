/*
 * Stand-in for the finance base's account-reference utilities: account versions and account
 * tables. An account (bd_accountview) is valid from its startdate to its enddate, both included
 * (no date: no bound); its versions share a master id within an account table, and across tables
 * an account is matched by number. The account table in force is the one the org's book of the
 * book type names (gl_accountbook). Assist groups are kept as they are.
 */
package kd.bos.ext.fi.accountref;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountRefUtils {

    /** True when the account's version is not valid on the date, so it must be replaced. */
    public static boolean checkDate(DynamicObject account, Date date) {
        return !isValid(account, date);
    }

    public static String getVersonKey(long orgId, long masterId, long periodId) {
        return orgId + "_" + masterId + "_" + periodId;
    }

    /** The account that replaces the old one: valid on the date, in the account table in force. */
    public static DynamicObject getCurVersionAccount(AccountVersionReplaceParam param) {
        QFilter filter = new QFilter("accounttable", "=", param.getCurAccountTableId());
        if (param.isCrossTable()) {
            filter.and(new QFilter("number", "=", param.getAccount().getString("number")));
        } else {
            filter.and(new QFilter("masterid", "=", param.getMasterId()));
        }
        for (DynamicObject account : BusinessDataServiceHelper.load("bd_accountview", "id", filter.toArray())) {
            if (isValid(account, param.getValidDate())) {
                return account;
            }
        }
        throw new KDBizException("no account version valid on " + param.getValidDate() + " for master id " + param.getMasterId());
    }

    public static Optional<String> getAccountNumber(AccountVersionReplaceParam param) {
        return Optional.ofNullable(param.getAccount()).map(account -> account.getString("number"));
    }

    /** A new, empty assist group. */
    public static DynamicObject createNewFlex() {
        return BusinessDataServiceHelper.newDynamicObject("gl_assist");
    }

    /** Fits the assist group to the replacing account; the stand-in keeps the group's values as they are. */
    public static void getAssgrpReplace(DynamicObject assgrp, DynamicObject account, long orgId, long masterId,
            Map<String, DynamicObject> replaceCache, AssGrpDefaultVal defaultVal, long periodId) {
    }

    /** The id of the account table that the org's book of the book type uses; 0 when there is no book. */
    public static long getCurPeriodAccountTableId(long orgId, long bookTypeId, long periodId) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "accounttable",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        return book == null ? 0L : book.getLong("accounttable");
    }

    /** The reference from the old account table to the new one: old account master ids to the new table's accounts of the same number. */
    public static AccountTableRef getMasterAccountTableRef(long orgId, long oldTableId, long accountTableId) {
        Map<String, Long> newByNumber = new HashMap<>();
        for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "id,number",
                new QFilter[]{new QFilter("accounttable", "=", accountTableId)})) {
            newByNumber.put(account.getString("number"), account.getLong("id"));
        }
        Map<Long, Long> ref = new HashMap<>();
        for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "masterid,number",
                new QFilter[]{new QFilter("accounttable", "=", oldTableId)})) {
            Long newId = newByNumber.get(account.getString("number"));
            if (newId != null) {
                ref.put(account.getLong("masterid"), newId);
            }
        }
        return new AccountTableRef(oldTableId, accountTableId, ref);
    }

    private static boolean isValid(DynamicObject account, Date date) {
        if (date == null) {
            return true;
        }
        Date start = account.getDate("startdate");
        Date end = account.getDate("enddate");
        return (start == null || !date.before(start)) && (end == null || !date.after(end));
    }
}
