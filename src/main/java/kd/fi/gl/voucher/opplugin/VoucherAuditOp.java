/*
 * Runs around the voucher audit operation. It registers the audit validators and clears each
 * voucher's error marking when the transaction opens. After the transaction it triggers real-time
 * book synchronization with AUDIT timing for every audited voucher. Vouchers whose sourcetype is
 * "c" then have their current-account rows sent again through precise write-off, one voucher at a
 * time. getVoucherAction gives the superclass the action code "audit".
 */
package kd.fi.gl.voucher.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.gl.enums.synbook.TriggerTiming;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.synbook.VoucherRealTimeSynchronizer;
import kd.fi.gl.util.MulTenantUtil;
import kd.fi.gl.voucher.validate.VoucherAuditCheckErrorValidator;
import kd.fi.gl.voucher.validate.VoucherAuditValidator;
import kd.fi.gl.voucher.validate.VoucherIntegrationValidator;
import kd.fi.gl.voucher.validate.VoucherShardingValidator;

public class VoucherAuditOp extends AbstractVoucherServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Calling super first keeps the field keys the base voucher plugin asked for. errorstatus
        // and errormsg are appended so the loaded entities carry the error fields that
        // beginOperationTransaction clears.
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("errorstatus");
        fieldKeys.add("errormsg");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The integration validator is added only when multi-tenant mode is on. The other three
        // validators are added in every case, in the order shown.
        if (MulTenantUtil.isOpenMulTenant()) {
            e.getValidators().add(new VoucherIntegrationValidator());
        }
        e.getValidators().add(new VoucherAuditValidator());
        e.getValidators().add(new VoucherAuditCheckErrorValidator());
        e.getValidators().add(new VoucherShardingValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] voucherDyns = e.getDataEntities();
        // Clearing runs inside the operation transaction, so the reset error state is committed or
        // rolled back together with the audit itself.
        VoucherMarkErrorUtil.removeError(voucherDyns);
    }

    @Override
    protected String getVoucherAction() {
        return "audit";
    }

    private boolean getVoucherRule(Long orgId) {

        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("exeway", "=", "ontime"));
        filters.add(new QFilter("enable", "=", Boolean.TRUE));
        filters.add(new QFilter("strikeopre", "=", "audit"));
        filters.add(BaseDataServiceHelper.getBaseDataFilter("gl_voucher_rulecondition", orgId));

        return QueryServiceHelper.exists("gl_voucher_rulecondition", filters.toArray(new QFilter[0]));

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Synchronization covers every audited voucher. It runs before the write-off step, which
        // only handles the vouchers filtered below.
        VoucherRealTimeSynchronizer.doSynchronize(e.getDataEntities(), TriggerTiming.AUDIT);

        DynamicObject[] sourceVouchers = Arrays.stream(e.getDataEntities())
                .filter(x -> "c".equals(x.getString("sourcetype"))).toArray(DynamicObject[]::new);
        if (sourceVouchers.length > 0) {
            reverseVchAutoWriteOff(sourceVouchers);
        }
    }

    private void reverseVchAutoWriteOff(DynamicObject[] dataEntities) {
        // This is the initial capacity for the per-voucher id collections. They still grow past
        // 128 entries when a voucher has more rows.
        int entriesSize = 128;
        for (DynamicObject dataEntity : dataEntities) {
            long vchId = dataEntity.getLong("id");

            //查询核销成败分录
            Set<Long> accCurIds = new HashSet<>(entriesSize);
            List<Long> acctIds = new ArrayList<>(entriesSize);
            List<Long> acctMasterIds = new ArrayList<>(entriesSize);
            Long orgId = 0L;
            Long bookTypeId = 0L;
            Long accountTableId = 0L;

            QFilter filter = new QFilter("voucherid", "=", vchId);
            // Rows of this voucher whose status is "2" are left out of the write-off input.
            filter.and(new QFilter("status", "!=", "2"));
            // The hint on the voucher's org and booked date routes the t_gl_acccurrent query to
            // its shard. try-with-resources closes both the hint context and the dataset, even
            // when the query throws.
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_acccurrent", new HintCondition[]{
                new HintCondition("forgid", "=", dataEntity.getLong("org_id")),
                new HintCondition("fbookeddate", "=", dataEntity.getDate("bookeddate"))
            }).prepareShardingIndex()) {
                try (DataSet reverDs = QueryServiceHelper
                    .queryDataSet(ReciprocalUtils.class.getName(), "gl_acccurrent",
                        "id,org,booktype,accounttable,account.id,account.masterid", filter.toArray(), null)) {
                    while (reverDs.hasNext()) {
                        Row next = reverDs.next();
                        accCurIds.add(next.getLong("id"));
                        acctIds.add(next.getLong("account.id"));
                        acctMasterIds.add(next.getLong("account.masterid"));
                        // Org, book type and account table are read from the first row only, and
                        // later rows do not change them. orgId still being 0 means no row with a
                        // non-zero org has been read yet.
                        if (orgId == 0) {
                            orgId = next.getLong("org");
                            bookTypeId = next.getLong("booktype");
                            accountTableId = next.getLong("accounttable");
                        }
                    }
                }
            }

            // If the query returned no rows, orgId stays 0 and the voucher is skipped, so
            // write-off never runs with empty id lists. acctIds and acctMasterIds are lists filled
            // in the same row order, so their positions line up and duplicates are kept. accCurIds
            // is a set and drops repeated ids.
            if (orgId != 0 && bookTypeId != 0) {
                ReciprocalUtils.preciseWriteOff(orgId, bookTypeId, accountTableId,
                        acctMasterIds,
                        acctIds, accCurIds);
            }
        }
    }
}
