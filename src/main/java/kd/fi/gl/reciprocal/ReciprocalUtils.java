/*
 * Account-current (reciprocal) helpers: the assist group of an account's account-current
 * dimensions, which dimensions of an account are account-current ones, and the flex data of
 * dimension-value combinations.
 */
package kd.fi.gl.reciprocal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.cache.ThreadCacheKey;

public class ReciprocalUtils {

    /** (account, assist group) to the assist group of its account-current dimensions, kept for the request. */
    @SuppressWarnings("unchecked")
    public static Map<Pair<Long, Long>, Long> getAssgrpMap() {
        Map<Pair<Long, Long>, Long> map = (Map<Pair<Long, Long>, Long>) ThreadCache.get(ThreadCacheKey.buildAcctAssgrpToAccAssgrpKey());
        if (map == null) {
            map = new HashMap<>(16);
            ThreadCache.put(ThreadCacheKey.buildAcctAssgrpToAccAssgrpKey(), map);
        }
        return map;
    }

    /** The flex fields of each account's dimensions. */
    public static Map<Long, List<String>> acctIdToFlexFields(Set<Long> acctIds) {
        Map<Long, List<String>> result = new HashMap<>(acctIds.size());
        for (DynamicObject row : QueryServiceHelper.query("bd_accountview", "id,checkitementry.asstactitem.flexfield flexfield",
                new QFilter("id", "in", acctIds).toArray())) {
            String flexField = row.getString("flexfield");
            List<String> fields = result.computeIfAbsent(row.getLong("id"), k -> new ArrayList<>(4));
            if (flexField != null && !flexField.isEmpty()) {
                fields.add(flexField);
            }
        }
        return result;
    }

    /**
     * Writes off the given account-current entries where they cancel out: per account and assist
     * group, entries whose amounts sum to zero get status "2".
     */
    public static void preciseWriteOff(Long orgId, Long bookTypeId, Long accountTableId, List<Long> acctMasterIds,
            List<Long> acctIds, Set<Long> accCurIds) {
        Map<Pair<Long, Long>, List<DynamicObject>> groups = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("gl_acccurrent", "id,account,assgrp,amount",
                new QFilter[] {new QFilter("id", "in", accCurIds), new QFilter("org", "=", orgId),
                        new QFilter("booktype", "=", bookTypeId), new QFilter("account", "in", acctIds)})) {
            groups.computeIfAbsent(Pair.of(row.getLong("account"), row.getLong("assgrp")), k -> new ArrayList<>(2)).add(row);
        }
        List<Object[]> writtenOff = new ArrayList<>();
        for (List<DynamicObject> group : groups.values()) {
            if (group.stream().map(r -> r.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add).signum() == 0) {
                group.forEach(r -> writtenOff.add(new Object[] {r.getLong("id")}));
            }
        }
        if (!writtenOff.isEmpty()) {
            DB.executeBatch(DBRoute.of("gl"), "update t_gl_acccurrent set fstatus='2' where fid=?", writtenOff);
        }
    }

    /** The flex data of the dimension values, by flex field. */
    public static FlexEntireData buildFlexEntireData(Map<String, Object> values) {
        return new FlexEntireData(values);
    }

    /** The key of a book and its account table, as the reciprocal caches use it. */
    public static String getAccountBookKey(Long orgId, Long bookTypeId, Long accountTableId) {
        return orgId + "_" + bookTypeId + "_" + accountTableId;
    }

    /**
     * Deletes the account-current entries of the account's vouchers (its versions by master id)
     * from the start period up to, not including, the end period: the opening items of the end
     * period stand for them.
     */
    public static void delAcccBeforePeroid(Long orgId, Long bookTypeId, long acctMasterId, long startPeriodId, Long endPeriodId) {
        DB.execute(DBRoute.of("gl"), "delete from t_gl_acccurrent where forgid = ? and fbooktypeid = ? and faccountid in (select fid from"
                + " t_bd_account where fmasterid = ?) and fvoucherid in (select fid from t_gl_voucher where fperiodid >= ? and fperiodid < ?)",
                new Object[] {orgId, bookTypeId, acctMasterId, startPeriodId, endPeriodId});
    }
}
