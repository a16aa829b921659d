/* The versions of reciprocal accounts: each bd_accountview row of the masters in the table, with its dates (none: the first start, the open end) and the assist types of its check items. */
package kd.fi.gl.business.service.reciprocal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.vo.ReciprocalAccountVo;

public class ReciprocalServiceImpl implements IReciprocalService {

    @Override
    public Collection<ReciprocalAccountVo> queryAccountVersionInfos(Long orgId, Long accountTableId, long periodId, Set<Long> acctMasterIds) {
        List<ReciprocalAccountVo> versions = new ArrayList<>();
        for (DynamicObject account : BusinessDataServiceHelper.load("bd_accountview", "masterid,startdate,enddate,checkitementry",
                new QFilter[] {new QFilter("accounttable", "=", accountTableId), new QFilter("masterid", "in", acctMasterIds)})) {
            Set<Long> assists = new HashSet<>();
            // Collecting into a set means an assist type used by two check items counts once. A
            // version with no check items gets an empty set.
            account.getDynamicObjectCollection("checkitementry").forEach(item -> assists.add(item.getLong("asstactitem_id")));
            Date start = account.getDate("startdate");
            Date end = account.getDate("enddate");
            // A missing start date becomes AccountVersionUtil.getInitBeginDate() and a missing end
            // date becomes AccountVersionUtil.getEndDate(). This gives every version a full date
            // range that periods can be compared against.
            versions.add(new ReciprocalAccountVo(account.getLong("masterid"), start == null ? AccountVersionUtil.getInitBeginDate() : start,
                    end == null ? AccountVersionUtil.getEndDate() : end, assists));
        }
        return versions;
    }
}
