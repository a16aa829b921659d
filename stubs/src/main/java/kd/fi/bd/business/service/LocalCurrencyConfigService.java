/*
 * Stand-in for the finance base-data multi-currency settings: the local-currency configurations
 * are rows of bd_localcurrencyconfig (number, entity, currency field of that entity, enabled).
 * initSpecificLocalCur puts one in use; the configurations are read from the database each time,
 * so the cache to clear is empty. None of them names the voucher-entry and balance-log
 * fields of a further local currency here, so vouchers and balance logs carry the book's local
 * currency only (queryEnableCurrencies is empty).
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

    public static List<LocalCurrencyConfigVO> getCurrencyConfigByEntityId(String entityId) {
        List<LocalCurrencyConfigVO> configs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_localcurrencyconfig", "number,currencyfield,enabled",
                new QFilter[]{new QFilter("entityid", "=", entityId)}, "number")) {
            configs.add(new LocalCurrencyConfigVO(row.getString("number"), row.getString("currencyfield"), row.getBoolean("enabled")));
        }
        return configs;
    }

    public static void initSpecificLocalCur(String number) {
        DB.execute(DBRoute.of("bd"), "update t_bd_localcurrencyconfig set fenabled = '1' where fnumber = ?", new Object[]{number});
    }

    public static void removeMulCurConfigCache() {
    }

    public static List<LocalCurrencyConfigVO> queryEnableCurrencies() {
        return new ArrayList<>(0);
    }
}
