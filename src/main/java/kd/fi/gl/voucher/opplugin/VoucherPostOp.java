/*
 * Runs the voucher posting operation: it asks for extra fields, adds validators, and after the
 * transaction pushes cross-tenant work and follow-up jobs for the posted vouchers. In
 * endOperationTransaction, when multi-tenancy is open and this is the main tenant, vouchers with
 * no source tenant go to synSubmitAndPost by id, while vouchers with a source tenant go to synPost
 * as whole entities. Each path registers services on a "voucher_integration"
 * distributed-transaction session. The external import log is then registered, and a failure there
 * throws. afterExecuteOperationTransaction then runs subscription sync and auto-against voucher
 * creation, and both phases record timing metrics in finally blocks.
 */
package kd.fi.gl.voucher.opplugin;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.v2.fah.dto.FahExtDataImportMServiceParam;
import kd.bos.ext.fi.ai.v2.fah.service.common.FahBaseServiceResult;
import kd.bos.ext.fi.ai.v2.fah.service.enums.FahServiceResultStatusEnum;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.enums.synbook.TriggerTiming;
import kd.fi.gl.finalprocess.opservice.AutoAgainstService;
import kd.fi.gl.schedule.metrics.GLBizMetricsServiceHelper;
import kd.fi.gl.synbook.VoucherRealTimeSynchronizer;
import kd.fi.gl.util.MulTenantUtil;
import kd.fi.gl.util.voucher.VoucherIntegrationUtil;
import kd.fi.gl.voucher.dtxservice.VoucherSynStatusParam;
import kd.fi.gl.voucher.dtxservice.VoucherSynSubmitParam;
import kd.fi.gl.voucher.validate.VoucherIntegrationValidator;
import kd.fi.gl.voucher.validate.VoucherLicenseCheckValidator;
import kd.fi.gl.voucher.validate.VoucherPostValidator;
import kd.fi.gl.voucher.validate.VoucherShardingValidator;
import kd.fi.gl.voucher.vo.TenantKey;
import kd.fi.gl.voucher.vo.VoucherSynRelationVO;

/**
 * 凭证过账服务
 */
public class VoucherPostOp extends AbstractVoucherServicePlugIn {	
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        // The base class fields are kept, and ischeck, posttime and org are added so that they are
        // loaded on the data entities the validators and this plug-in read.
        super.onPreparePropertys(e);
        List<String> keys=e.getFieldKeys();
        keys.add("ischeck");
        keys.add("posttime");
        keys.add("org");        
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // License and integration checks are added only when multi-tenancy is open, while the post
        // and sharding validators are always added.
        if (MulTenantUtil.isOpenMulTenant()) {
            e.getValidators().add(new VoucherLicenseCheckValidator());
            e.getValidators().add(new VoucherIntegrationValidator());
        }
        //过账服务校验器
        e.getValidators().add(new VoucherPostValidator());
        e.getValidators().add(new VoucherShardingValidator());
    }

    @Override
    protected String getVoucherAction() {
        return "post";
    }
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        // The start time is taken before the trace span and the super call, so the metric covers
        // the whole method, including failed runs.
        final long startTime = System.currentTimeMillis();
        try (TraceSpan span = Tracer.create("VoucherPostOp", "endOperationTransaction"); ) {
            super.endOperationTransaction(e);
            boolean mainTenant = MulTenantUtil.isMainTenant();
            //开启多租户且为主租户时，向其他租户同步提交、过账
            if (MulTenantUtil.isOpenMulTenant() && mainTenant) {
                // A sourcetenant.id of 0 sends the voucher down the submit-and-post path by id,
                // and any non-zero value sends the whole entity to synPost, so each voucher takes
                // exactly one path. Collecting into a Set drops duplicates.
                Set<Long> needSynSubmitVchIdSet = Arrays.stream(e.getDataEntities())
                        .filter(x->x.getLong("sourcetenant.id") == 0)
                        .map(x -> x.getLong("id")).collect(Collectors.toSet());
                //本租户自身的凭证
                synSubmitAndPost(needSynSubmitVchIdSet);
                //从别的租户之前同步下来的凭证
                synPost(Arrays.stream(e.getDataEntities())
                        .filter(x->x.getLong("sourcetenant.id") != 0)
                        .collect(Collectors.toSet()));
            }
            //参数开启时，登记外部数据导入日志
            syncFahRegExtDataImportLog(e);
        } finally {
            // The metric is written in finally, so it is recorded even when cross-tenant sync or
            // the import-log call throws.
            GLBizMetricsServiceHelper.recordOperationMetrics("voucher_post",
                    startTime, e.getDataEntities().length);
        }
    }

    /*参数 manualvouchersyncfah 打开时，为非来源类型4的凭证登记外部数据导入日志 */
    private  void syncFahRegExtDataImportLog(EndOperationTransactionArgs e) {
        Object billParameter = SystemParamServiceHelper.loadBillParameterObjectFromCache("gl_voucher")
                .getOrDefault("manualvouchersyncfah", false);
        boolean glVoucherInsertFah = billParameter instanceof Boolean? ((Boolean)billParameter).booleanValue() : false;
        if (glVoucherInsertFah) {
            // Vouchers with sourcetype "4" are skipped. For example, vouchers with sourcetypes 1,
            // 4 and 2 give two ids. If all are type 4 the list is empty and no service call is
            // made.
            List<Long> vchIds = Arrays.stream(e.getDataEntities())
                    .filter(x -> !"4".equals(x.getString("sourcetype")))
                    .map(x -> x.getLong("id")).collect(Collectors.toList());
            if (vchIds != null && vchIds.size() > 0) {
                FahExtDataImportMServiceParam param = new FahExtDataImportMServiceParam("0", "gl_voucher", "I", true, vchIds);
                // This is a remote business-service call, and its return value is cast directly to
                // FahBaseServiceResult.
                FahBaseServiceResult result = (FahBaseServiceResult) DispatchServiceHelper.invokeBizService("fi", "ai",
                        "IFahExtDataImportSyncService", "regExtDataImportLog", new Object[]{param});
                // 接口返回失败时中断操作
                if (result != null && FahServiceResultStatusEnum.Failed.equals(result.resultStatus)) {
                    // A null result counts as success, and only an explicit Failed status throws,
                    // with the service's message.
                    throw new KDBizException(result.getMsg());
                }
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        final long startTime = System.currentTimeMillis();
        try (TraceSpan span = Tracer.create("VoucherPostOp", "afterExecuteOperationTransaction"); ) {
            // super runs first, and then subscription sync and against-voucher creation run on the
            // same entities, with auto-against results written into the plug-in's operationResult.
            super.afterExecuteOperationTransaction(e);
            //凭证订阅服务，只有过账成功的凭证才触发凭证订阅逻辑
            VoucherRealTimeSynchronizer.doSynchronize(e.getDataEntities(), TriggerTiming.POST);
            //过账与冲销规则
            AutoAgainstService.autoCreateAgainstVoucher(e.getDataEntities(), operationResult);
        } finally {
            GLBizMetricsServiceHelper.recordOperationMetrics("voucher_post_after",
                    startTime, e.getDataEntities().length);
        }
    }

    private boolean getVoucherRule(final Long orgId) {
        final List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("exeway", "=", "ontime"));
        filters.add(new QFilter("enable", "=", Boolean.TRUE));
        filters.add(new QFilter("strikeopre", "=", "post"));
        filters.add(BaseDataServiceHelper.getBaseDataFilter("gl_voucher_rulecondition", orgId));
        return QueryServiceHelper.exists("gl_voucher_rulecondition", filters.toArray(new QFilter[0]));
    }
    //向其他租户同步提交并过账，异步提交事务
    private void synSubmitAndPost(Set<Long> voucherIdSet) {
        // An empty or null set returns before any session is created, so no empty transaction is
        // started.
        if(CollectionUtils.isEmpty(voucherIdSet)) {
            return;
        }
        // The session commits asynchronously, is routed to the "fi" database and carries the
        // voucher ids as strings for business info. It must be begun before the submit service and
        // the sync-status service are registered on it with the same id set.
        ECSession ecSession = DtxFactory.createEC("voucher_integration");
        ecSession.setAsyncCommit(true);
        ecSession.setDbRoute(DBRoute.of("fi"));
        ecSession.setBusinessType("integration");
        ecSession.setBusinessInfo(voucherIdSet.stream().map(String::valueOf).collect(Collectors.toList()));
        ecSession.begin(true);
        VoucherSynSubmitParam voucherSynSubmitParam = new VoucherSynSubmitParam(voucherIdSet);
        ecSession.register("fi", "gl", "DtxVoucherSynSubmitService",
                voucherSynSubmitParam);
        //修改凭证的同步状态
        VoucherSynStatusParam voucherSynStatusParam = new VoucherSynStatusParam(voucherIdSet);
        ecSession.register("fi", "gl", "DtxVoucherSynStatusService", voucherSynStatusParam);
    }
    //更新来源租户关联凭证的同步状态
    private void synPost(Set<DynamicObject> needSynPostVchDynSet) {
        if(CollectionUtils.isEmpty(needSynPostVchDynSet)) return;
        // This session is configured like the one in synSubmitAndPost except that async commit is
        // not set.
        ECSession ecSession = DtxFactory.createEC("voucher_integration");
        ecSession.setDbRoute(DBRoute.of("fi"));
        ecSession.setBusinessType("integration");
        ecSession.setBusinessInfo(needSynPostVchDynSet.stream().map(x -> String.valueOf(x.getLong("id"))).collect(Collectors.toList()));
        ecSession.begin(true);
        // Rows are keyed by the related voucher's tenant, and columns by the related voucher id,
        // with status 4. For example, voucher 100 synced from tenant T with related voucher 200
        // adds row (key of T, 200) = 4. Vouchers with no relation record are skipped, so the table
        // can be empty.
        Table<TenantKey, Long, Integer> vchIdToSynStatusTable = HashBasedTable.create();
        Set<Long> voucherIdSet = needSynPostVchDynSet.stream().map((vchDyn) -> vchDyn.getLong("id")).collect(Collectors.toSet());
        Map<Long, VoucherSynRelationVO> synVoucherRelationMap = VoucherIntegrationUtil.getSynVoucherRelationVO(voucherIdSet);
        voucherIdSet.forEach((voucherId) -> {
            VoucherSynRelationVO voucherSynRelationVO = synVoucherRelationMap.get(voucherId);
            if (Objects.nonNull(voucherSynRelationVO)) {
                CtsyTenant tenant = voucherSynRelationVO.getRelationVchTenant();
                TenantKey tenantKey = MulTenantUtil.getTenantKey(tenant);
                vchIdToSynStatusTable.put(tenantKey, voucherSynRelationVO.getRelationVchId(), 4);
            }
        });
        //注意这里与提交过账的区别是 在 VoucherSynStatusParam 对象构造参数设置不同。
        VoucherSynStatusParam voucherSynStatusParam = new VoucherSynStatusParam(vchIdToSynStatusTable);
        // Unlike the submit path, the status service receives a tenant-keyed table of related
        // vouchers rather than this tenant's own voucher ids.
        ecSession.register("fi", "gl", "DtxVoucherSynStatusService", voucherSynStatusParam);
    }

}
