/*
 * Stand-in for the finance base-data account query service: the accounts (bd_accountview) of an
 * account table whose versions are valid at some time between the two dates, with the filters
 * given. Accounts belong to their account table here, so the orgs do not narrow the result.
 */
package kd.fi.bd.interfaces.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class IAccountQueryService {

    public DataSet queryHistoryAccount(String selectFields, List<Long> orgIds, long accountTableId, Date beginDate, Date endDate,
            List<QFilter> filters) {
        List<QFilter> all = new ArrayList<>(filters);
        all.add(new QFilter("accounttable", "=", accountTableId));
        all.add(new QFilter("startdate", "<=", endDate).or(new QFilter("startdate", "is null", null)));
        all.add(new QFilter("enddate", ">=", beginDate).or(new QFilter("enddate", "is null", null)));
        return QueryServiceHelper.queryDataSet(IAccountQueryService.class.getName(), "bd_accountview", selectFields,
                all.toArray(new QFilter[0]), "number");
    }
}
