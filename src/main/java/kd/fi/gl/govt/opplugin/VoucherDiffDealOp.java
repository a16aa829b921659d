/*
 * After the operation's transaction, gathers the ids of vouchers whose book is a budget book. It
 * then opens a distributed-transaction session and registers DtxVoucherSynDiffService with those
 * ids. The set handed to the validator in onAddValidators is the same instance later put into the
 * service parameter.
 */
package kd.fi.gl.govt.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.fi.gl.govt.dtxservice.VoucherSynDiffParam;
import kd.fi.gl.govt.validate.VoucherDiffDealValidator;

/**
 * 预算凭证操作后通过分布式事务同步差异数据
 */
public class VoucherDiffDealOp extends AbstractOperationServicePlugIn {
    /**
     * Shared between the validator and the service parameter. It is passed by reference, not
     * copied.
     */
    private Set<Long> clearDiffVchIds = new HashSet<>(1);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        // Loads book with the vouchers for the isbudget test after the transaction.
        keys.add("book");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new VoucherDiffDealValidator(clearDiffVchIds));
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
        // Returns early without opening a session when no budget-book vouchers were processed.
        if (voucherIds.isEmpty()) {
            return;
        }
        ECSession ecSession = DtxFactory.createEC("voucher_diffdeal");
        ecSession.setDbRoute(DBRoute.of("fi"));
        ecSession.setBusinessType("diffdeal");
        // The voucher ids are recorded on the session as strings for business info.
        ecSession.setBusinessInfo(voucherIds.stream().map(String::valueOf).collect(Collectors.toList()));
        ecSession.begin(true);
        VoucherSynDiffParam voucherSynDiffParam = new VoucherSynDiffParam(
                voucherIds, clearDiffVchIds);
        // Registered after begin, with the budget-voucher ids and the shared clearDiffVchIds set.
        ecSession.register("fi", "gl", "DtxVoucherSynDiffService", voucherSynDiffParam);
    }
}
