/*
 * Stand-in for the finance base-data account utility: the accounts (bd_accountview) an org may use
 * in an account table. The stand-in's accounts carry no org of their own, so an org uses every
 * account of the table; with a date, only those valid on it (startdate to enddate, both included).
 */
package kd.fi.bd.util;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountUtils {

    public static Set<Long> queryAccountIds(long orgId, long accountTableId, Date date) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "id,startdate,enddate",
                new QFilter("accounttable", "=", accountTableId).toArray())) {
            Date start = account.getDate("startdate");
            Date end = account.getDate("enddate");
            if (date == null || ((start == null || !date.before(start)) && (end == null || !date.after(end)))) {
                ids.add(account.getLong("id"));
            }
        }
        return ids;
    }
}
