/*
 * The original-currency cash-flow switch: it is on from the year that the general ledger's bill
 * parameter fi.gl.cashflow.oricurrency.startyear names (empty, the default, means never), judged by
 * the year of the period.
 */
package kd.fi.gl.business.service.cf;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.enums.CashFlowOriginalCurrencyEnableState;
import kd.fi.gl.interfaces.service.cf.ICashFlowOriginalCurrencyService;

public class CashFlowOriginalCurrencyServiceImpl implements ICashFlowOriginalCurrencyService {

    @Override
    public boolean enableState(long orgId, long bookTypeId, long periodId) {
        String startYear = BillParamUtil.getStringValue("83bfebc8000017ac", "fi.gl.cashflow.oricurrency.startyear", "").trim();
        if (startYear.isEmpty()) {
            return false;
        }
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "periodyear",
                new QFilter("id", "=", periodId).toArray());
        return period != null && period.getInt("periodyear") >= Integer.parseInt(startYear);
    }

    @Override
    public CashFlowOriginalCurrencyEnableState determineEnableState(long orgId, long bookTypeId, long periodId) {
        return enableState(orgId, bookTypeId, periodId) ? CashFlowOriginalCurrencyEnableState.ENABLED_WITH_BALANCE_CHECK
                : CashFlowOriginalCurrencyEnableState.DISABLED;
    }

    /** Once original-currency cash flow is on, its amounts balance per original currency. */
    @Override
    public boolean isBalance(long orgId, long bookTypeId, long periodId) {
        return enableState(orgId, bookTypeId, periodId);
    }
}
