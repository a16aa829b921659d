/*
 * Validates the net cash increase for a set of account books and reports errors keyed by book id.
 * Books are grouped by book type, account table and current period. One batch validator checks all
 * the orgs of each group. The org-keyed errors it returns are mapped back to book ids through a
 * table keyed by org and book type.
 */
package kd.fi.gl.opplugin.closeinit.cashflow;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import kd.fi.bd.util.collector.ExtCollectors;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 结束现金流量初始化校验的服务类
 */
public class CloseInitCashFlowValidateService {

    public Multimap<Long, String> validateNetIncrease(Collection<Long> bookIds) {
        Multimap<Long, String> errorMsgMap = HashMultimap.create();
        // A null or empty input returns the empty map without loading any books.
        if (CollectionUtils.isEmpty(bookIds)) {
            return errorMsgMap;
        }
        List<AccountBookInfo> accountBookInfoList = AccSysUtil.getBookFromAccSys(bookIds);
        // Row is the org, column the book type and value the book id; it turns org-level errors
        // back into book ids.
        Table<Long, Long, Long> orgTypeBookIdTable = accountBookInfoList.stream()
                .collect(ExtCollectors.toTable(
                        AccountBookInfo::getOrgId, AccountBookInfo::getBookTypeId, AccountBookInfo::getId));
        // Each group is collected with a fresh param as supplier, add as accumulator and merge as
        // combiner, giving one param per distinct group key.
        Collection<CloseInitCashFlowGroupByParam> groupByParams = accountBookInfoList.stream()
                .collect(Collectors.groupingBy(this::generateGroupKey,
                        Collector.of(CloseInitCashFlowGroupByParam::new,
                                CloseInitCashFlowGroupByParam::add,
                                CloseInitCashFlowGroupByParam::merge))).values();
        for (CloseInitCashFlowGroupByParam groupByParam : groupByParams) {
            CloseInitCashFlowBatchValidator batchValidator = buildBatchValidator(groupByParam);
            Multimap<Long, String> orgIdErrorMsgMap = batchValidator.validate();
            // The org and book type both come from books in this call, so the lookup finds the
            // book that produced the error.
            orgIdErrorMsgMap.forEach((orgId, errorMsg) ->
                    errorMsgMap.put(orgTypeBookIdTable.get(orgId, groupByParam.getBookTypeId()), errorMsg)
            );
        }
        return errorMsgMap;
    }

    /**
     * Protected so a subclass can supply a different validator for each group.
     */
    protected CloseInitCashFlowBatchValidator buildBatchValidator(CloseInitCashFlowGroupByParam groupByParam) {
        return new CloseInitCashFlowBatchValidator(groupByParam);
    }

    /**
     * Book type 1, account table 2 and period 3 give "1_2_3"; books with an equal key share one
     * validator and one set of queries.
     */
    protected String generateGroupKey(AccountBookInfo bookInfo) {
        return bookInfo.getBookTypeId() + "_" + bookInfo.getAccountTableId() + "_" + bookInfo.getCurPeriodId();
    }

}
