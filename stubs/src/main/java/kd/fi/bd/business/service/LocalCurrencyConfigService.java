/* Stand-in for the finance base-data module's local-currency configuration service: the enabled configurations of an org's book type (bd_localcurrencyconfig rows). */
package kd.fi.bd.business.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;

public class LocalCurrencyConfigService {

    public static Collection<LocalCurrencyConfigVO> queryEnableCurrencies(long orgId, long bookTypeId) {
        List<LocalCurrencyConfigVO> configs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_localcurrencyconfig",
                "number,currency,conversionmethod,fieldsuffix", new QFilter[]{new QFilter("org", "=", orgId),
                        new QFilter("booktype", "=", bookTypeId), new QFilter("enable", "=", true)}, "id")) {
            configs.add(new LocalCurrencyConfigVO(row));
        }
        return configs;
    }
}
