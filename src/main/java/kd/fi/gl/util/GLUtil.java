/*
 * General-ledger helpers: the kinds of account (cash, profit and loss, neither) and the open and
 * closed periods of an org's book. An account is a cash account when it is a cash, bank or
 * cash-equivalent account; a profit-and-loss account when its account type's category is "4".
 * A period before the book's current period is closed unless it was opened again (a
 * gl_openedperiod row for the org and book type); period ids grow with time. And an entity's
 * name for people.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.gl.common.AccountType;

public final class GLUtil {
    private static final String PL_CATEGORY = "4";
    /** The end period of a balance that stays open: after every period id. */
    public static final long MAX_PERIOD = 999999999999L;
    /** Period ids are the year times this plus the period number: the id divided by it is the year. */
    public static final long YEAR_PERIOD_L = 100L;

    private GLUtil() {
    }

    public static boolean isPLAcct(long accountTypeId) {
        return PL_CATEGORY.equals(AccountType.getCategory(accountTypeId));
    }

    public static boolean isPLAcct(DynamicObject account) {
        return isPLAcct(account.getLong("accounttype_id"));
    }

    public static boolean isCashAcct(DynamicObject account) {
        return account.getBoolean("iscash") || account.getBoolean("isbank") || account.getBoolean("iscashequivalent");
    }

    /** The same test on a voucher query row that carries entries.account.iscash, isbank and iscashequivalent. */
    public static boolean isCashAcct(Row row) {
        return Boolean.TRUE.equals(row.getBoolean("entries.account.iscash")) || Boolean.TRUE.equals(row.getBoolean("entries.account.isbank"))
                || Boolean.TRUE.equals(row.getBoolean("entries.account.iscashequivalent"));
    }

    /** Neither a cash nor a profit-and-loss account. */
    public static boolean isNCashNPLAcct(DynamicObject account) {
        return !isCashAcct(account) && !isPLAcct(account);
    }

    /** The ids of the periods opened again for the org and book type. */
    public static List<Long> getOpenPeriod(long orgId, long bookTypeId) {
        List<Long> periodIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_openedperiod", "period",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId)})) {
            periodIds.add(row.getLong("period"));
        }
        return periodIds;
    }

    /** True when the period lies before the current period of the org's book of that type and was not opened again. */
    public static boolean isClosePeriod(Long orgId, Long bookTypeId, Long periodId) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "curperiod",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        return book != null && book.getLong("curperiod") > periodId && !getOpenPeriod(orgId, bookTypeId).contains(periodId);
    }

    /** The org's ledger parameter (SystemParamHelper): "true" and "false" as booleans, else as set, or null. */
    public static Object getSystemParam(String name, Long orgId) {
        Object value = SystemParamHelper.getObjectParam(name, orgId);
        return "true".equals(value) || "false".equals(value) ? Boolean.valueOf((String) value) : value;
    }

    /** The ids of the voucher types (versions) of one master. */
    public static List<Long> getIdsByMasterId(Long masterId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_vouchertype", "id", new QFilter("masterid", "=", masterId).toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The org's own voucher-type control of one of the voucher types, or null. */
    public static DynamicObject getControlMsg(Long orgId, List<Long> voucherTypeIds) {
        return QueryServiceHelper.queryOne("gl_controlinformation", "id",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("vouchertype", "in", voucherTypeIds)});
    }

    /** The nearest parent org's voucher-type control of one of the voucher types on that account table, or null. */
    public static DynamicObject getParentsControl(Long orgId, List<Long> voucherTypeIds, Long accountTableId) {
        for (long parentId = getParentOrgId(orgId); parentId != 0L; parentId = getParentOrgId(parentId)) {
            DynamicObject control = QueryServiceHelper.queryOne("gl_controlinformation", "id", new QFilter[]{
                    new QFilter("org", "=", parentId), new QFilter("vouchertype", "in", voucherTypeIds),
                    new QFilter("accounttable", "=", accountTableId)});
            if (control != null) {
                return control;
            }
        }
        return null;
    }

    /** The org's parent org, 0 for none. */
    private static long getParentOrgId(Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "parent", new QFilter("id", "=", orgId).toArray());
        return org == null ? 0L : org.getLong("parent");
    }

    /** The entity's name for people; a form without entity metadata (a report) is named by its number. */
    public static String getEntityDisplayName(String entityNumber) {
        return !EntityMetadataCache.getEntityNumbers().contains(entityNumber) ? entityNumber
                : EntityMetadataCache.getDataEntityType(entityNumber).getDisplayName().getLocaleValue();
    }

    /** Locks the vouchers' rows until the end of the current transaction. */
    public static void lockVouchers(List<Long> voucherIds) {
        if (!voucherIds.isEmpty()) {
            kd.bos.db.DB.query(kd.bos.db.DBRoute.of("gl"), "select fid from t_gl_voucher where fid in ("
                    + String.join(",", java.util.Collections.nCopies(voucherIds.size(), "?")) + ") for update",
                    voucherIds.toArray(), rs -> null);
        }
    }

    /**
     * True when the cash flow of a voucher of this status may be changed: always for a voucher not
     * audited (status other than C), for an audited one only with the org's parameter
     * modifyauditedcf on.
     */
    public static boolean isCurrentVoucherAllowModifyCF(long orgId, Long bookTypeId, Long periodId, String billStatus) {
        return !"C".equals(billStatus) || SystemParamHelper.getBooleanParam("modifyauditedcf", orgId, false);
    }

    /** The field names of the data set, in a list that may be changed. */
    public static List<String> getDataSetCols(DataSet ds) {
        return new ArrayList<>(Arrays.asList(ds.getRowMeta().getFieldNames()));
    }

    /** Whether the current user holds the permission item on the entity in the org. */
    public static boolean hasPermission(String permItemId, long orgId, String entityNumber) {
        return PermissionServiceHelper.checkFunctionPermission(RequestContext.get().getCurrUserId(), orgId, entityNumber, permItemId);
    }
}
