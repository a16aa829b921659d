/*
 * Cash-flow designations of voucher entries: amounts of an entry that were designated to cash-flow
 * items apart from the voucher. This module keeps no designation records, so each voucher's set
 * is empty and no entry has a deduction.
 */
package kd.fi.gl.util.cashflow;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;

public class CashFlowSumHelper {

    /** The designation rows (entryid, amount) of each voucher; filter narrows them further (may be null). */
    public static Map<Long, DataSet> batchQueryDesignInfos(Set<Long> vchIds, Set<Long> orgIds, QFilter filter) {
        return new HashMap<>(0);
    }

    /** Entry id to its designated amount. */
    public static Map<Long, BigDecimal> tranVchDataSetToMap(DataSet designInfos) {
        Map<Long, BigDecimal> deducts = new HashMap<>(8);
        if (designInfos != null) {
            for (Row row : designInfos) {
                deducts.merge(row.getLong("entryid"), row.getBigDecimal("amount"), BigDecimal::add);
            }
        }
        return deducts;
    }
}
