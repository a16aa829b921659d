/*
 * Cash-flow item dimensions taken from the account: on when the general ledger's bill parameter
 * fi.gl.cashflow.flex.fromaccount is true (off by default). The parameter holds for every org.
 */
package kd.fi.gl.business.service.cf;

import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.interfaces.service.cf.ICashFlowFlexService;

public class CashFlowFlexServiceImpl implements ICashFlowFlexService {

    @Override
    public boolean isGetFromAccountFlexValueEnable(long orgId) {
        return BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.cashflow.flex.fromaccount", false);
    }
}
