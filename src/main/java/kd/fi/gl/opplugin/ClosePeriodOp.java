/*
 * Runs when a book's period is closed. For each book it calls CalculatorCFs for the current
 * period, first for gl_balance_log and then for gl_cashflow_log. It then asks the government
 * difference-balance service to delete calculated logs for that org, book type and period. A
 * multi-tenant close-period validator is registered only when multi-tenancy is on.
 */
package kd.fi.gl.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.gl.balcal.CalculatorCFs;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.govt.IGovDiffBalanceService;
import kd.fi.gl.util.MulTenantUtil;

public class ClosePeriodOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These fields are loaded because beginOperationTransaction reads org.id, bookstype.id and
        // curperiod.id from each book.
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("bookstype");
        e.getFieldKeys().add("curperiod");
        e.getFieldKeys().add("enable");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        if (MulTenantUtil.isOpenMulTenant()) {
            e.getValidators().add(new MulTenantClosePeriodValidator());
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] books = e.getDataEntities();
        for (DynamicObject book : books) {
            long orgId = book.getLong("org.id");
            long bookTypeId = book.getLong("bookstype.id");
            long periodId = book.getLong("curperiod.id");
            // The balance log is processed before the cash-flow log, and log deletion comes only
            // after both calculations for the same period.
            CalculatorCFs.calculator(orgId, bookTypeId, periodId, "gl_balance_log", true);
            CalculatorCFs.calculator(orgId, bookTypeId, periodId, "gl_cashflow_log", true);

            IGovDiffBalanceService govDiffBalanceService = (IGovDiffBalanceService) GLServiceFactory.getService(IGovDiffBalanceService.class);
            govDiffBalanceService.deleteCalculatedLogOnClosing(orgId, bookTypeId, periodId);
        }
    }

}
