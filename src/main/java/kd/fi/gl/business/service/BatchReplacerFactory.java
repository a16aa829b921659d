/*
 * Makes the replacers that bring base data on voucher entries to the version valid in a period.
 */
package kd.fi.gl.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.business.vo.voucher.wrap.DynamicEntryWrap;
import kd.fi.gl.util.replace.CashFlowItemBatchReplacer;

public class BatchReplacerFactory {

    /**
     * The cash-flow item replacer of the org's entries in the period (the items valid at its
     * start). The main item's dimension field (assgrpField) keeps its values: the versions of an
     * item share their dimensions.
     */
    public static CashFlowItemBatchReplacer<DynamicEntryWrap> createCombinedBatchReplacer(long orgId, long periodId,
            boolean withAccount, String assgrpField) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate", new QFilter("id", "=", periodId).toArray());
        return new CashFlowItemBatchReplacer<>(period == null ? null : period.getDate("begindate"));
    }
}
