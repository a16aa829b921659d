/*
 * Stand-in for the finance base-data multi-currency settings: the local-currency configurations are
 * rows of bd_localcurrencyconfig. initSpecificLocalCur puts one in use; the configurations are read
 * from the database each time, so the cache to clear is empty.
 */
package kd.fi.bd.business.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;

public class LocalCurrencyConfigService {
    private static final String FIELDS = "number,entityid,currencyfield,enable,currency,conversionmethod,fieldsuffix";

    public static List<LocalCurrencyConfigVO> getCurrencyConfigByEntityId(String entityId) {
        return query(new QFilter("entityid", "=", entityId));
    }

    public static void initSpecificLocalCur(String number) {
        DB.execute(DBRoute.of("bd"), "update t_bd_localcurrencyconfig set fenable = '1' where fnumber = ?", new Object[]{number});
    }

    public static void removeMulCurConfigCache() {
    }

    /** The configurations in use with their own amount fields (a field suffix). */
    public static List<LocalCurrencyConfigVO> queryEnableCurrencies() {
        return query(new QFilter("enable", "=", true), new QFilter("fieldsuffix", "is not null", null));
    }

    /** The configurations of the org's book type in use. */
    public static List<LocalCurrencyConfigVO> queryEnableCurrencies(long orgId, long bookTypeId) {
        return query(new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId), new QFilter("enable", "=", true));
    }

    private static List<LocalCurrencyConfigVO> query(QFilter... filters) {
        List<LocalCurrencyConfigVO> configs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_localcurrencyconfig", FIELDS, filters, "number")) {
            configs.add(new LocalCurrencyConfigVO(row));
        }
        return configs;
    }
}
