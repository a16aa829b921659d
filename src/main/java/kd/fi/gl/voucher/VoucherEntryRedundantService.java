/*
 * Keeps the redundant org and period columns of voucher entries (eorg/eperiod, forgid/fperiodid)
 * in line with the voucher header. updateVoucherRedundantInfoOnDynamicObj copies header ids into
 * loaded entry objects. checkAndUpdateVoucherRedundantInfo rewrites every entry row of each
 * voucher with one batched SQL update. Both do nothing unless isMetaSupport finds both fields in
 * the gl_voucher entries metadata. filterPartlyLoadVouchers compares loaded entry counts with
 * database counts to find vouchers whose entries were only partly loaded.
 */
package kd.fi.gl.voucher;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheHelper;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

/**
 * 凭证分录冗余组织、期间字段的维护
 */
public class VoucherEntryRedundantService {
    private static final Log LOG = LogFactory.getLog(VoucherEntryRedundantService.class);
    private final static String ENTRY_ORG = "eorg";
    private final static String ENTRY_PERIOD = "eperiod";


    /**
     * The answer is cached in the local cache under the account-book version prefix, so the
     * metadata walk runs only on a cache miss.
     */
    private static boolean isMetaSupport() {
        LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.ACCOUNT_BOOK_VERSION,
                VoucherEntryRedundantService.class.getName(), "isMetaSupport");
        Boolean result = (Boolean) LocalCacheHelper.get(cacheKey, Boolean.class);
        if (result == null) {
            DataEntityPropertyCollection voucherEntryProps =
                    ((EntityType) EntityMetadataCache.getDataEntityType("gl_voucher")
                            .getAllEntities().get("entries"))
                            .getProperties();
            // Both fields must exist. With only one of them, neither update path does anything.
            result = voucherEntryProps.containsKey(ENTRY_ORG) && voucherEntryProps.containsKey(ENTRY_PERIOD);
            LocalCacheHelper.put(cacheKey, result);
        }
        return result;
    }

    public static void updateVoucherRedundantInfoOnDynamicObj(DynamicObject[] dataEntities) {
        if (!isMetaSupport()) {
            return;
        }

        if (null == dataEntities || (0 == dataEntities.length)) {
            return;
        }
        long tick = System.currentTimeMillis();
        for (DynamicObject entity : dataEntities) {
            // Objects whose type has no entries collection are skipped, so the method takes any
            // DynamicObject type.
            if (!entity.getDynamicObjectType().getProperties().containsKey("entries")) {
                continue;
            }
            long orgId = entity.getLong("org.id");
            long periodId = entity.getLong("period.id");
            DynamicObjectCollection entries = entity.getDynamicObjectCollection("entries");
            if (entries.isEmpty()) {
                continue;
            }
            // Each property is checked per entry, so an entry type with only one of the two fields
            // still gets that one set.
            entries.stream().filter(x -> x.getDynamicObjectType().getProperties().containsKey(ENTRY_ORG)).forEach(x -> x.set(ENTRY_ORG, orgId));
            entries.stream().filter(x -> x.getDynamicObjectType().getProperties().containsKey(ENTRY_PERIOD)).forEach(x -> x.set(ENTRY_PERIOD, periodId));
        }

        LOG.info("updateVoucherRedundantInfo before cost:" + (System.currentTimeMillis() - tick));

    }

    /**
     * Public and volatile, so it can be replaced at runtime and other threads see the new value.
     * It returns true as soon as any business-changed property is named period_id.
     */
    public static volatile Predicate<DynamicObject> isChangedPeriod = (x) -> {
        Iterable<IDataEntityProperty> changedProperties = x.getDataEntityState().getBizChangedProperties();

        boolean changed = false;
        for (IDataEntityProperty ep : changedProperties) {
            if (ep.getName().equals("period_id")) {
                changed = true;
                break;
            }
        }
        return changed;
    };

    /**
     * Returns the voucher objects, not their ids, whose loaded entries are fewer than the rows in
     * t_gl_voucherentry. An empty or null input returns an empty set without a query.
     */
    public static Set<DynamicObject> filterPartlyLoadVouchers(List<DynamicObject> dataEntities) {
        if (CollectionUtils.isEmpty(dataEntities)) {
            return Collections.EMPTY_SET;
        }
        SqlBuilder sql = new SqlBuilder();
        List<Object> voucherIdList = dataEntities.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        // One grouped query gives the entry row count for every voucher id at once.
        sql.appendIn("select fid, count(1) as cnt from t_gl_voucherentry where fid ", voucherIdList);
        sql.append(" group by fid ");

        // The sharding hint routes the query by voucher fid range. It is closed by
        // try-with-resources once the counts are read and filtered.
        try (ShardingHintContext ignored = ShardingHintContext.createAndSet("t_gl_voucher", new HintCondition("fid", FilterType.in_range, voucherIdList))) {
            // 查询数据库中各凭证的分录数
            Map<Long, Integer> entrySizeMap = DB.query(DBRoute.of("gl"), sql, rs -> {
                Map<Long, Integer> result = new HashMap<>(10);
                while (rs.next()) {
                    result.put(rs.getLong("fid"), rs.getInt("cnt"));
                }
                return result;
            });
            // 已加载分录数少于数据库分录数，说明是部分加载
            Set<DynamicObject> partLoadAndPeriodChangedVids = dataEntities.stream().filter(x -> {
                // Without a primary key snapshot the loaded count can't be worked out, so such a
                // voucher is treated as fully loaded.
                if (null == x.getDynamicObjectType().getPkSnapshot(x)) {
                    LOG.info("voucher_partly_load_with_period_change snapshot is null, skip.");
                    return false;
                }
                // 这里可能有bug，假如本身加载了90%，变更期间后，分录删除了9%，那么这9%的分录部分还是要恢复
                long vid = x.getLong("id");
                int dbEntrySize = entrySizeMap.getOrDefault(vid, 0);
                int loadedEntrySize = countLoadEntrySize(x, x.getDynamicObjectType());
                // For example, 10 rows in the database and 6 distinct entry ids in the snapshot
                // means the voucher is returned.
                if (loadedEntrySize < dbEntrySize) {
                    return true;
                }
                return false;
            }).collect(Collectors.toSet());
            return partLoadAndPeriodChangedVids;
        }
    }

    /**
     * Counts distinct entry ids across all snapshots of t_gl_voucherentry. The table name match
     * ignores case, and ids that appear in more than one snapshot count once.
     */
    private static int countLoadEntrySize(DynamicObject v, DynamicObjectType type) {
        List<PkSnapshot> pkSnapshots = type.getPkSnapshot(v).Snapshots;
        Set<Object> oids = new HashSet<>(1);
        for (PkSnapshot snapshot : pkSnapshots) {
            if (snapshot.TableName.equalsIgnoreCase("t_gl_voucherentry")) {
                if (snapshot.Oids != null) {
                    oids.addAll(Arrays.asList(snapshot.Oids));
                }
            }
        }
        return oids.size();
    }

    /**
     * Unlike the in-memory update, this writes straight to the database for every entry row of
     * each voucher, whether or not it was loaded.
     */
    public static void checkAndUpdateVoucherRedundantInfo(DynamicObject[] dataEntities) {
        if (!isMetaSupport()) {
            return;
        }
        if (null == dataEntities || (0 == dataEntities.length)) {
            return;
        }
        long tick = System.currentTimeMillis();

        // The org and period ids are read from each voucher header as it is at call time.
        batchUpdateEntry(Arrays.stream(dataEntities).map(x -> new VoucherUpdateParam(x.getLong("id"), x.getLong("org.id"), x.getLong("period.id"))).collect(Collectors.toList()));

        LOG.info("updateVoucherRedundantInfo afterTransaction size: " + dataEntities.length + ", cost:"
                + (System.currentTimeMillis() - tick));
    }

    private static void batchUpdateEntry(List<VoucherUpdateParam> params) {
        if (!CollectionUtils.isEmpty(params)) {
            // All vouchers go in one batch on the gl route, and each voucher needs one parameter
            // row. The list is cleared afterwards, so the caller must not reuse it.
            DB.executeBatch(DBRoute.of("gl"), "update t_gl_voucherentry set forgid = ? , fperiodid = ? where fid = ? ", params.stream().map(x -> x.build()).collect(Collectors.toList()));
            params.clear();
        }
    }

    private static class VoucherUpdateParam {
        private long voucherId;
        private long orgId;
        private long periodId;

        public VoucherUpdateParam(long voucherId, long orgId, long periodId) {
            this.voucherId = voucherId;
            this.orgId = orgId;
            this.periodId = periodId;
        }

        /**
         * The order must match the placeholders: org, period, then voucher id. For example,
         * voucher 100, org 5 and period 7 give [5, 7, 100].
         */
        public Object[] build() {
            return new Object[]{orgId, periodId, voucherId};
        }

        public long getVoucherId() {
            return voucherId;
        }
    }


    /**
     * True when no entry of the voucher has an eorg or eperiod different from the given ids. It
     * also holds when the voucher does not exist.
     */
    private static boolean isCheckEntryConsistent(long voucherId, long orgId, long periodId) {
        return !QueryServiceHelper.exists("gl_voucher",
                new QFilter[]{new QFilter("id", "=", voucherId),
                        new QFilter("entries.eorg.id", "!=", orgId).or(new QFilter("entries.eperiod.id", "!=", periodId))});
    }


}
