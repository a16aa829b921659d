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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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
}
