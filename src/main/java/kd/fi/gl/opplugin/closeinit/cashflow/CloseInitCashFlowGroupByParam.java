/*
 * Carries the shared book type, account table and current period of one group of account books,
 * together with the orgs of those books. It is filled by a stream collector: add seeds the shared
 * fields from the first book and appends each book's org, and merge joins the org lists of partial
 * results.
 */
package kd.fi.gl.opplugin.closeinit.cashflow;

import java.util.ArrayList;
import java.util.List;

import kd.fi.gl.accsys.AccountBookInfo;

/**
 * 结束现金流量成批校验时的分组参数对象
 */
public class CloseInitCashFlowGroupByParam {

    private long bookTypeId;
    private long accountTableId;
    private long periodId;// 账簿当前期间的id
    private final List<Long> orgIds = new ArrayList<>(5);

    /**
     * Only org ids are combined; this object's shared fields are kept unchanged.
     */
    protected CloseInitCashFlowGroupByParam merge(CloseInitCashFlowGroupByParam batchParam) {
        this.orgIds.addAll(batchParam.orgIds);
        return this;
    }

    protected void add(AccountBookInfo accountBookInfo) {
        initGroupInfo(accountBookInfo);
        orgIds.add(accountBookInfo.getOrgId());
    }

    protected void initGroupInfo(AccountBookInfo accountBookInfo) {
        // A zero book type marks an unset group, so only the first book added sets the three
        // shared fields and later books' values are ignored.
        if (this.bookTypeId != 0) {
            return;
        }
        this.bookTypeId = accountBookInfo.getBookTypeId();
        this.accountTableId = accountBookInfo.getAccountTableId();
        this.periodId = accountBookInfo.getCurPeriodId();
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }
}
