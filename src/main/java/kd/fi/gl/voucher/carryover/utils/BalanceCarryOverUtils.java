/*
 * Balance carry-over vouchers (source type "c"): the log of which carry-over voucher was booked in
 * which org, book type and period (gl_balcarryoverlog); which accounts a reciprocal end of
 * initialisation needs carried over first, and the dimensions of their account-current entries.
 */
package kd.fi.gl.voucher.carryover.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.FlexUtils;
import kd.fi.gl.balancecarryover.BalanceCarryOverParam;
import kd.fi.gl.reciprocal.ReciprocalUtils;

public class BalanceCarryOverUtils {

    public static void writeLog(DynamicObject[] vouchers, OperateOption option) {
        Date now = new Date();
        DB.executeBatch(DBRoute.of("gl"), "insert into t_gl_balcarryoverlog (fid, fvoucherid, forgid, fbooktypeid, fperiodid, fcreatetime)"
                + " values (?, ?, ?, ?, ?, ?)", Arrays.stream(vouchers).filter(v -> "c".equals(v.getString("sourcetype")))
                .map(v -> new Object[] {DB.genLongId("t_gl_balcarryoverlog"), v.getLong("id"), v.getLong("org_id"),
                        v.getLong("booktype_id"), v.getLong("period_id"), now}).collect(Collectors.toList()));
    }

    /** The deleted vouchers are no longer booked carry-overs. */
    public static void removeLog(DynamicObject[] vouchers) {
        DB.executeBatch(DBRoute.of("gl"), "delete from t_gl_balcarryoverlog where fvoucherid=?",
                Arrays.stream(vouchers).map(v -> new Object[] {v.getLong("id")}).collect(Collectors.toList()));
    }

    /** The flex fields of the accounts' check items (the dimensions of their account-current entries). */
    public static Set<String> getAccheckFlexFields(Collection<DynamicObject> accounts) {
        Set<Long> ids = accounts.stream().map(a -> a.getLong("id")).collect(Collectors.toSet());
        Set<String> fields = new HashSet<>();
        ReciprocalUtils.acctIdToFlexFields(ids).values().forEach(fields::addAll);
        return fields;
    }

    /** The id of each flex field's dimension (bd_asstacttype), as text; null for an unknown field. */
    public static Map<String, String> flexFieldToEntryId(Set<String> flexFields) {
        Map<String, Long> ids = FlexUtils.getAllFlexFieldIdMap();
        Map<String, String> result = new HashMap<>(flexFields.size());
        flexFields.forEach(f -> result.put(f, ids.containsKey(f) ? String.valueOf(ids.get(f)) : null));
        return result;
    }

    /** The flex fields whose dimension takes its values from a tree (an entity with a parent). */
    public static List<String> getTreeAssists(Map<String, String> flexFieldToEntryId) {
        List<String> tree = new ArrayList<>();
        if (flexFieldToEntryId.isEmpty()) {
            return tree;
        }
        for (DynamicObject row : QueryServiceHelper.query("bd_asstacttype", "flexfield,valuesource.number source",
                new QFilter[] {new QFilter("flexfield", "in", flexFieldToEntryId.keySet())})) {
            String source = row.getString("source");
            if (source != null && !source.isEmpty() && EntityMetadataCache.getDataEntityType(source).getProperty("parent") != null) {
                tree.add(row.getString("flexfield"));
            }
        }
        return tree;
    }

    /**
     * The accounts (master ids) whose balances must be carried over to a new version in the period
     * before their reciprocal initialisation ends: a version of the account table starts within the
     * period while an earlier version exists, and no carry-over voucher of the period is booked.
     */
    public static Collection<Long> needBalanceCarryOverForAccheck(BalanceCarryOverParam param, Set<Long> acctMasterIds) {
        List<Long> result = new ArrayList<>();
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", new QFilter[] {new QFilter("id", "=", param.getPeriod())});
        if (period == null || acctMasterIds.isEmpty() || QueryServiceHelper.exists("gl_balcarryoverlog", new QFilter[] {
                new QFilter("org", "=", param.getOrg()), new QFilter("booktype", "=", param.getBookType()),
                new QFilter("period", "=", param.getPeriod())})) {
            return result;
        }
        for (DynamicObject version : QueryServiceHelper.query("bd_accountview", "masterid,startdate", new QFilter[] {
                new QFilter("accounttable", "=", param.getAccountTable()), new QFilter("masterid", "in", acctMasterIds),
                new QFilter("startdate", ">=", period.getDate("begindate")), new QFilter("startdate", "<=", period.getDate("enddate"))})) {
            if (QueryServiceHelper.exists("bd_accountview", new QFilter[] {new QFilter("masterid", "=", version.getLong("masterid")),
                    new QFilter("startdate", "<", version.getDate("startdate"))})) {
                result.add(version.getLong("masterid"));
            }
        }
        return result;
    }
}
