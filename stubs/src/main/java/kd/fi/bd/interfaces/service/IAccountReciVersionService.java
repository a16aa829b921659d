/*
 * Stand-in for the finance base-data account-check version service: the versions of an account in
 * the org, one per account version sharing its master id, valid from its startdate to its enddate
 * (no date: the first start date, the open end date).
 */
package kd.fi.bd.interfaces.service;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.vo.AccCheckAccountInfo;

public interface IAccountReciVersionService {

    default Set<AccCheckAccountInfo> queryCurrOrgAccCheckInfoById(long orgId, long accountId) {
        Set<AccCheckAccountInfo> versions = new LinkedHashSet<>();
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountview", "masterid", new QFilter[]{new QFilter("id", "=", accountId)});
        if (account == null) {
            return versions;
        }
        for (DynamicObject version : QueryServiceHelper.query("bd_accountview", "id,startdate,enddate",
                new QFilter[]{new QFilter("masterid", "=", account.getLong("masterid"))})) {
            Date start = version.getDate("startdate");
            Date end = version.getDate("enddate");
            versions.add(new AccCheckAccountInfo(Collections.singleton(version.getLong("id")),
                    start == null ? AccountVersionUtil.getInitBeginDate() : start, end == null ? AccountVersionUtil.getEndDate() : end));
        }
        return versions;
    }
}
