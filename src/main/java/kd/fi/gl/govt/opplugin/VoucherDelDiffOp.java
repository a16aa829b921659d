/*
 * After the delete operation's transaction, collects the ids of vouchers whose book is a budget
 * book and passes them to IDiffDealService to delete their diff records. No service call is made
 * when none qualify.
 */
package kd.fi.gl.govt.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.govt.business.service.IDiffDealService;

/**
 * 预算凭证删除后同步删除差异记录
 */
public class VoucherDelDiffOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        // Loads book with the vouchers so that endOperationTransaction can read its isbudget flag.
        keys.add("book");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        Set<Long> voucherIds = new HashSet<>();
        for (DynamicObject vch : e.getDataEntities()) {
            DynamicObject book = vch.getDynamicObject("book");
            if (book.getBoolean("isbudget")) {
                voucherIds.add(vch.getLong("id"));
            }
        }
        // Skips the service lookup when no voucher in the operation belongs to a budget book.
        if (voucherIds.isEmpty()) {
            return;
        }
        IDiffDealService diffDealService = GLServiceFactory.getService(IDiffDealService.class);
        diffDealService.delDiffRecord(voucherIds);
    }
}
