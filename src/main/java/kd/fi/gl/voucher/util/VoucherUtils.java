/*
 * Voucher helpers: the stored status of vouchers, the entry ids that were loaded into a voucher,
 * blank entry lines and the debit/credit direction of an entry ("1" debit, "-1" credit).
 */
package kd.fi.gl.voucher.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.business.service.common.BillParamService;

public final class VoucherUtils {

    private VoucherUtils() {
    }

    /** The stored billstatus of each voucher of the batch that has an id and is still in the database, by id. */
    public static Map<Long, String> getStatusFromDB(ExtendedDataEntity[] dataEntities) {
        List<Long> ids = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long id = dataEntity.getDataEntity().getLong("id");
            if (id != 0) {
                ids.add(id);
            }
        }
        Map<Long, String> statuses = new HashMap<>(ids.size());
        if (!ids.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("gl_voucher", "id,billstatus",
                    new QFilter("id", "in", ids).toArray())) {
                statuses.put(row.getLong("id"), row.getString("billstatus"));
            }
        }
        return statuses;
    }

    /** The stored billstatus of each voucher of the batch that is in the database, as a map of field to value, by id. */
    public static Map<Long, Map<String, Object>> getVchInfoFromDB(ExtendedDataEntity[] dataEntities) {
        Map<Long, Map<String, Object>> infos = new HashMap<>(dataEntities.length);
        getStatusFromDB(dataEntities).forEach((id, status) -> {
            Map<String, Object> info = new HashMap<>(2);
            info.put("billstatus", status);
            infos.put(id, info);
        });
        return infos;
    }

    /** The ids of all the entries (t_gl_voucherentry rows) that were loaded into the voucher; empty when it was not loaded. */
    public static Set<Object> getEntryOidSet(DynamicObject voucher, DynamicObjectType type) {
        Set<Object> oids = new HashSet<>();
        PkSnapshotSet snapshots = type.getPkSnapshot(voucher);
        if (snapshots != null) {
            for (PkSnapshot snapshot : snapshots.Snapshots) {
                if ("t_gl_voucherentry".equalsIgnoreCase(snapshot.TableName) && snapshot.Oids != null) {
                    oids.addAll(Arrays.asList(snapshot.Oids));
                }
            }
        }
        return oids;
    }

    /** An entry line left empty: no account, no description and no amount. */
    public static boolean isBlankLine(DynamicObject entry) {
        String description = entry.getString("edescription");
        return entry.getDynamicObject("account") == null
                && (description == null || description.trim().isEmpty())
                && isZero(entry.getBigDecimal("debitlocal")) && isZero(entry.getBigDecimal("creditlocal"))
                && isZero(entry.getBigDecimal("debitori")) && isZero(entry.getBigDecimal("creditori"));
    }

    /**
     * "1" when the entry carries a debit amount (local or original), "-1" when it carries a credit
     * amount only; an entry without amounts keeps the direction it has, debit by default.
     */
    public static String getEntryDc(DynamicObject entry) {
        if (!isZero(entry.getBigDecimal("debitlocal")) || !isZero(entry.getBigDecimal("debitori"))) {
            return "1";
        }
        if (!isZero(entry.getBigDecimal("creditlocal")) || !isZero(entry.getBigDecimal("creditori"))) {
            return "-1";
        }
        return "-1".equals(entry.getString("entrydc")) ? "-1" : "1";
    }

    private static boolean isZero(BigDecimal amount) {
        return amount == null || amount.signum() == 0;
    }

    /**
     * Sets the user fields that saving a voucher sets: the creator and create time when the voucher
     * has none yet, and the modifier and modify time, with the user the operation runs for.
     */
    public static void fillUser(DynamicObject voucher, OperateOption option) {
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        if (voucher.getLong("creator_id") == 0L) {
            voucher.set("creator_id", userId);
        }
        if (voucher.getDate("createtime") == null) {
            voucher.set("createtime", now);
        }
        voucher.set("modifier_id", userId);
        voucher.set("modifytime", now);
    }

    /** The check of the vouchers' intercompany notices no longer holds: they are unchecked again. */
    public static void updateVerifyLog(DynamicObject[] vouchers) {
        List<Object[]> ids = Arrays.stream(vouchers).map(v -> new Object[] {v.getLong("id")}).collect(Collectors.toList());
        DB.executeBatch(DBRoute.of("gl"), "update t_gl_acnotice set fcheckstatus='0' where fvoucherid=?", ids);
        DB.executeBatch(DBRoute.of("gl"), "update t_gl_cfnotice set fcheckstatus='0' where fvoucherid=?", ids);
    }

    /**
     * With real-time write-off on, writes off the open account-current entries of the vouchers'
     * orgs that share a business number with an entry of the vouchers and cancel out with it
     * (per org, account and business number, the amounts sum to zero): they get status "2".
     */
    public static void doWriteOffByBizNum(Set<Long> vchIds, Set<Long> orgIds) {
        if (vchIds.isEmpty() || !BillParamService.isEnableRealTimeWriteOff()) {
            return;
        }
        Set<String> bizNums = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_acccurrent", "businessnum",
                new QFilter[] {new QFilter("voucherid", "in", vchIds), new QFilter("businessnum", "!=", "")})) {
            bizNums.add(row.getString("businessnum"));
        }
        if (bizNums.isEmpty()) {
            return;
        }
        Map<List<Object>, List<Object[]>> groups = new HashMap<>();
        Map<List<Object>, BigDecimal> sums = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_acccurrent", "id,org,account,businessnum,amount",
                new QFilter[] {new QFilter("org", "in", orgIds), new QFilter("businessnum", "in", bizNums), new QFilter("status", "!=", "2")})) {
            List<Object> key = Arrays.asList(row.getLong("org"), row.getLong("account"), row.getString("businessnum"));
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(new Object[] {row.getLong("id")});
            sums.merge(key, row.getBigDecimal("amount"), BigDecimal::add);
        }
        List<Object[]> writtenOff = new ArrayList<>();
        groups.forEach((key, rows) -> {
            if (sums.get(key).signum() == 0) {
                writtenOff.addAll(rows);
            }
        });
        DB.executeBatch(DBRoute.of("gl"), "update t_gl_acccurrent set fstatus='2' where fid=?", writtenOff);
    }

    /** Of the vouchers (of the orgs, booked on the dates), those with written-off account-current entries. */
    public static Set<Long> isReciprocal(List<Long> voucherIds, Set<Long> orgIds, Set<Date> bookedDates) {
        if (voucherIds.isEmpty()) {
            return new HashSet<>();
        }
        return QueryServiceHelper.query("gl_acccurrent", "voucherid", new QFilter[] {new QFilter("voucherid", "in", voucherIds),
                new QFilter("org", "in", orgIds), new QFilter("status", "=", "2")})
                .stream().map(r -> r.getLong("voucherid")).collect(Collectors.toSet());
    }

    /** Of the saved vouchers, those whose balance logs still count in the balances (they do not net out). */
    public static Set<Long> hasSubmittedVchId(List<Long> voucherIds) {
        Map<Long, BigDecimal[]> sums = new HashMap<>();
        if (!voucherIds.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("gl_balance_log", "voucher,debitlocal,creditlocal",
                    new QFilter("voucher", "in", voucherIds).toArray())) {
                BigDecimal[] sum = sums.computeIfAbsent(row.getLong("voucher"), k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
                sum[0] = sum[0].add(row.getBigDecimal("debitlocal"));
                sum[1] = sum[1].add(row.getBigDecimal("creditlocal"));
            }
        }
        return sums.entrySet().stream().filter(e -> e.getValue()[0].signum() != 0 || e.getValue()[1].signum() != 0)
                .map(Map.Entry::getKey).collect(Collectors.toSet());
    }
}
