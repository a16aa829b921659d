/*
 * Runs as the delete-operation plug-in for GL vouchers: it adds validators, picks a
 * reverse-specific service for reversed vouchers, and cleans up every record that points at the
 * deleted vouchers. On a non-main tenant with multi-tenant mode on, it first asks each related
 * tenant's web API to delete the synced copies and drops any local voucher whose remote delete
 * failed. At transaction end it unlinks relation, amortization, notice, temp-index, filing and
 * sync records and recycles bill numbers. It then may open a distributed EC session before writing
 * deletions back to the DAP source bills and removing heterogeneous relations. After the
 * transaction it clears carry-over logs and raises the change-capture delete event.
 */
package kd.fi.gl.voucher.opplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapValidator;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.ext.fi.ai.v2.fah.service.DapDelUpdDataService;
import kd.bos.ext.fi.ai.v2.fah.service.impl.DapDelUpdDataServiceImpl;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.sdk.exception.BeginDtxException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.ctsy.CtsyApiDispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.indexing.constant.CDCRecOperationTypeEnum;
import kd.fi.bd.indexing.integrator.CDCServiceGLIntegrator;
import kd.fi.bd.service.voucher.TempVoucherCFService;
import kd.fi.bd.service.voucher.TempVoucherService;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.voucher.writeoff.WriteOffService;
import kd.fi.gl.constant.basedata.CurrencyConstant;
import kd.fi.gl.enums.AmortStyle;
import kd.fi.gl.interfaces.service.dap.IDAPService;
import kd.fi.gl.notice.NoticeUtils;
import kd.fi.gl.util.ImrVoucherUtil;
import kd.fi.gl.util.MulTenantUtil;
import kd.fi.gl.util.TccUtil;
import kd.fi.gl.util.voucher.VoucherIntegrationUtil;
import kd.fi.gl.voucher.IVoucherService;
import kd.fi.gl.voucher.carryover.utils.BalanceCarryOverUtils;
import kd.fi.gl.voucher.dtxservice.VoucherIdsParam;
import kd.fi.gl.voucher.importing.VoucherImportSourcePolicy;
import kd.fi.gl.voucher.service.IVoucherSynRelationService;
import kd.fi.gl.voucher.util.VoucherUtils;
import kd.fi.gl.voucher.validate.BalanceRecalculateValidator;
import kd.fi.gl.voucher.validate.VoucherDeleteValidator;
import kd.fi.gl.voucher.validate.VoucherIctDataChangeValidator;
import kd.fi.gl.voucher.validate.VoucherMulTenantValidator;
import kd.fi.gl.voucher.validate.VoucherShardingValidator;
import kd.fi.gl.voucher.vo.TenantKey;
import kd.fi.gl.voucher.vo.VoucherSynRelationVO;

/**
 * 凭证删除
 */
public class VoucherDeleteOp extends AbstractVoucherServicePlugIn {

    private static final Log logger = LogFactory.getLog(VoucherDeleteOp.class);
    /**
     * Relative web API path called once per related tenant in synDeleteVoucher; the request body
     * carries the related voucher ids under "voucherIds".
     */
    private static final String DELETE_VOUCHER_URL = "/v2/gl/voucher/delete";
    /**
     * Bill statuses A and D both select vouchers whose temp-voucher index rows must be deleted; D
     * is also the only status whose bill number is recycled.
     */
    private static final String STATUS_A = "A";
    private static final String STATUS_D = "D";

    private static IDAPService getDAPService() {
        return (IDAPService) GLServiceFactory.getService(IDAPService.class);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // Adds fields to the loaded entities so later steps can read them: sourcetype drives
        // dealVoucherRelation, dealDap and deleteIsomerismRelation, and sourcebilltype decides the
        // extra sync-relation delete.
        List<String> keys = e.getFieldKeys();
        keys.add("vouchertype");
        keys.add("bookeddate");
        keys.add("bizdate");
        keys.add("sourcetype");
        keys.add("sourcebilltype");
        keys.add("vdescription");
        keys.add("ischeck");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Runs before the transaction body; on a sub-tenant the entity array is replaced by the
        // subset whose synced copies were deleted remotely, so every later step only sees the
        // surviving vouchers.
        boolean mainTenant = MulTenantUtil.isMainTenant();
        if (MulTenantUtil.isOpenMulTenant() && !mainTenant) {
            e.setDataEntities(synDeleteVoucher(e.getDataEntities()));
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        //删除时校验多租户
        if (MulTenantUtil.isOpenMulTenant()) {
            e.getValidators().add(new VoucherMulTenantValidator());
        }
        e.getValidators().add(new VoucherDeleteValidator());
        // 选项含ignoreDapValidator时，不走DapValidator校验
        if (!getOption().containsVariable("ignoreDapValidator")) {
            e.getValidators().add(new DapValidator());
        }
        e.getValidators().add(VoucherIctDataChangeValidator.blockAll());
        e.getValidators().add(new BalanceRecalculateValidator());
        e.getValidators().add(new VoucherShardingValidator());
    }

    /**
     * Reversed vouchers (isreverse true) get the service registered as deleteReverse; all others
     * fall back to the parent's choice.
     */
    @Override
    public IVoucherService getService(DynamicObject o) {
        IVoucherService i;
        if (o.getBoolean("isreverse")) {
            i = getServiceImpl("deleteReverse");
        } else {
            i = super.getService(o);
        }
        return i;
    }

    /**
     * Entry used by dealVoucherRelation for each batch. The list must not be empty, because
     * rewriteDelRelation reads its first element.
     */
    public void deleteVoucherRelation(List<DynamicObject> voucheraDynList) {
        rewriteDelRelation(voucheraDynList);
    }

    /**
     * 改写删除凭证关系表逻辑
     *
     * @param voucheraDynList
     */
    private void rewriteDelRelation(List<DynamicObject> voucheraDynList) {
        // Relation rows are grouped by period so the amortization write-back and the deletes run
        // one period at a time.
        Map<Long, List<Long>> pvMap = new HashMap<>(16);
        // The whole batch is classified by the first voucher's sourcetype: 5 triggers the
        // amortization write-back and 2 also deletes gl_adjustratelog rows. toMap throws on a
        // duplicate id, so each voucher may appear only once in the list.
        String sourceType = voucheraDynList.get(0).get("sourcetype").toString();
        boolean isAmort = "5".equals(sourceType);
        boolean isAdjust = "2".equals(sourceType);
        Map<Long, DynamicObject> voucherDynMap = voucheraDynList.stream().collect(Collectors.toMap(vch -> vch.getLong("id"), vch -> vch));

        // Reads every gl_voucherrelation row that targets one of these vouchers; e.g. voucher 10
        // with rows in periods P1 and P2 ends up as P1->[10] and P2->[10].
        DataSet relation = QueryServiceHelper.queryDataSet("kd.fi.gl.voucher.opplugin.VoucherDeleteOp.rewriteDelRelation", "gl_voucherrelation", "id, period, targentity", new QFilter("targentity", "in", voucherDynMap.keySet()).toArray(), null);
        while (relation.hasNext()) {
            Row row = relation.next();
            long periodId = row.getLong("period");
            long voucherId = row.getLong("targentity");
            // 根据关系表先拼接成期间对凭证id的map
            if (pvMap.get(periodId) == null) {
                List<Long> list = new ArrayList<>();
                list.add(voucherId);
                pvMap.put(periodId, list);
            } else {
                pvMap.get(periodId).add(voucherId);
            }
        }
        relation.close();
        // Shared across all periods. A scheme edited in period P1 is kept here, so the P2 pass
        // edits the same object instead of a fresh load. All kept schemes are saved once after the
        // loop.
        Map<Long, DynamicObject> id2amort = new HashMap<>();
        for (Map.Entry<Long, List<Long>> pvEntry : pvMap.entrySet()) {
            List<Long> voucherIds = pvEntry.getValue();
            long periodId = pvEntry.getKey();
            QFilter f1 = new QFilter("targentity", "in", voucherIds);
            QFilter f2 = new QFilter("period", "=", periodId);
            if (isAmort) {
                // 回写该期间的摊销信息
                rewriteAmort(new QFilter[]{f1, f2}, voucherDynMap, periodId, id2amort);
            }
            DeleteServiceHelper.delete("gl_voucherrelation", new QFilter[]{f1, f2});
            // 删除调汇日志
            if (isAdjust) {
                DeleteServiceHelper.delete("gl_adjustratelog", new QFilter[]{new QFilter("voucherid", "in", voucherIds)});
            }
        }
        if (isAmort) {
            // 保存摊销考虑期间更新的分录数据
            SaveServiceHelper.save(id2amort.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * 回写摊销信息
     *
     * @param filters
     * @param voucherDynMap
     */
    private void rewriteAmort(QFilter[] filters, Map<Long, DynamicObject> voucherDynMap, long periodId, Map<Long, DynamicObject> id2amort) {
        // Relation rows for one period map each amortization scheme (srcentity) to the voucher it
        // produced (targentity); if a scheme has several vouchers in the period, the last row read
        // wins.
        MainEntityType amortEntityType = EntityMetadataCache.getDataEntityType("gl_voucheramortacheme");
        DataSet relationSet = QueryServiceHelper.queryDataSet("writeBackVoucherAmort", "gl_voucherrelation", "targentity,srcentity", filters, null);
        Map<Long, Long> amortVoucherIdMap = new HashMap<>();
        Set<Long> amortIdList = new HashSet<>();
        for (Row rowRelation : relationSet) {
            long voucherId = rowRelation.getLong("targentity");
            long amortId = rowRelation.getLong("srcentity");
            amortVoucherIdMap.put(amortId, voucherId);
            amortIdList.add(amortId);
        }
        relationSet.close();

        // Loads the full schemes, then swaps in any copy already edited for an earlier period from
        // id2amort, so changes to amounts and period counts accumulate instead of being
        // overwritten.
        DynamicObject[] amortDynList = BusinessDataServiceHelper.load(amortIdList.toArray(new Long[0]), amortEntityType);
        List<DynamicObject> amortDynListReplaced = Arrays.stream(amortDynList)
                .map(dynamicObject -> id2amort.getOrDefault((Long) dynamicObject.getPkValue(), dynamicObject))
                .collect(Collectors.toList());

        for (DynamicObject amortDyn : amortDynListReplaced) {
            long amortId = amortDyn.getLong("id");
            // 判断摊销id是否能取到凭证id 取不到凭证数据 肯定不执行下面的逻辑
            long voucherId = amortVoucherIdMap.get(amortId) == null ? 0 : amortVoucherIdMap.get(amortId);
            DynamicObject voucherDyn = voucherDynMap.get(voucherId);
            // 当前凭证
            if (voucherDyn == null) {
                logger.info(
                        "凭证摊销:" + amortDyn.getString("name") + "在关系表中找不到对应的凭证信息");
                continue;
            }
            // 根据摊销凭证 更新摊销单
            //当前凭证的金额
            BigDecimal voucherAmortAmount = amortDyn.getBigDecimal("amortamount");
            // Finds the policy entry for this period. When found, it is removed, its amount is
            // taken off the amortized total, and its curamortperiod becomes the number of periods
            // given back. Removing inside the indexed loop causes no skipping, because the loop
            // breaks right after.
            DynamicObjectCollection coll = amortDyn.getDynamicObjectCollection("policies");
            // Defaults to one period when the scheme has no entry for this period.
            BigDecimal curAmortPeriod = BigDecimal.ONE;
            for (int i = 0; i < coll.size(); i++) {
                DynamicObject rowAmort = coll.get(i);
                long rowPeriodId = rowAmort.getLong("period_id");
                // 比对期间id是否相同
                if (periodId == rowPeriodId) {
                    // 相同： 删除分录 amortamount 扣减已摊销金额
                    coll.remove(i);
                    BigDecimal amortAmountVal = rowAmort.getBigDecimal("amount");
                    voucherAmortAmount = voucherAmortAmount.subtract(amortAmountVal);
                    curAmortPeriod = rowAmort.getBigDecimal("curamortperiod");
                    break;
                }
            }

            // A zero curamortperiod is also treated as one, so planperiod and amortperiod always
            // move by at least one.
            curAmortPeriod = curAmortPeriod.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : curAmortPeriod;
            // Status is recomputed only when it is not already 4. Example: totalamount 600,
            // amortamount 300 and an entry amount of 100 give 200, which is neither 0 nor 600, so
            // status becomes 2.
            amortDyn.set("amortamount", voucherAmortAmount);
            if (!amortDyn.getString("status").equals("4"))
                if (BigDecimal.ZERO.compareTo(voucherAmortAmount) == 0) {
                    // 已摊销金额=０　未摊销
                    amortDyn.set("status", "1");
                } else if (voucherAmortAmount.compareTo(amortDyn.getBigDecimal("totalamount")) == 0) {
                    // 已摊销金额=总金额 已完全摊销
                    amortDyn.set("status", "3");
                } else {
                    // 已摊销金额非０ 且小于总金额 部分摊销
                    amortDyn.set("status", "2");
                }

            // Gives the removed periods back to the plan; e.g. planperiod 2 and amortperiod 4 with
            // curamortperiod 1 become 3 and 3.
            amortDyn.set("planperiod", amortDyn.getBigDecimal("planperiod").add(curAmortPeriod));
            amortDyn.set("amortperiod", amortDyn.getBigDecimal("amortperiod").subtract(curAmortPeriod));

            //保存金额精度
            int localScale = amortDyn.getDynamicObject("currency").getInt(CurrencyConstant.Entity_AMT_Scale.getKey());
            // For the average style with a non-zero plan, the remaining amount is spread evenly:
            // (600 - 200) / 3 at scale 2 with HALF_UP gives 133.33.
            if (AmortStyle.AVERAGE.getValue().equals(amortDyn.get("amortstyle")) && (amortDyn.getBigDecimal("planperiod").signum() != 0)) {
                amortDyn.set("periodamortamount",
                        amortDyn.getBigDecimal("totalamount").subtract(amortDyn.getBigDecimal("amortamount")).divide(amortDyn
                                        .getBigDecimal("planperiod"), localScale,
                                RoundingMode.HALF_UP));

            }

            // For the date style, the per-period amount is recomputed only once the scheme is back
            // at status 1. Null amounts count as zero, and with no planned periods left the whole
            // total becomes the per-period amount.
            if (AmortStyle.DATE.getValue().equals(amortDyn.get("amortstyle")) && "1".equals(amortDyn.get("status"))) {
                BigDecimal total = amortDyn.getBigDecimal("totalAmount");
                total = total != null ? total : BigDecimal.ZERO;
                BigDecimal amortAmountVal = amortDyn.getBigDecimal("amortamount");
                amortAmountVal = amortAmountVal != null ? amortAmountVal : BigDecimal.ZERO;
                BigDecimal periodCount = amortDyn.getBigDecimal("planPeriod");
                if (periodCount.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal periodAmount = total.subtract(amortAmountVal).
                            divide(periodCount, localScale, RoundingMode.HALF_UP);
                    amortDyn.set("periodAmortAmount", periodAmount);
                } else {
                    amortDyn.set("periodAmortAmount", total);
                }

            }

            // Records the edited scheme under its primary key, so later periods reuse it and
            // rewriteDelRelation saves it.
            id2amort.put((Long) amortDyn.getPkValue(), amortDyn);

        }
    }

    /**
     * Order matters here. The temp-index deletes read billstatus A or D before recycleNumber
     * switches D to B. The EC session must also be open before dealDap registers branch services
     * on it.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        //处理逆向调整凭证的核销记录
        List<DynamicObject> reverseVouchers = Arrays.stream(e.getDataEntities()).filter(x -> x.getBoolean("isreverse")).collect(Collectors.toList());
        WriteOffService.delete(reverseVouchers);

        dealVoucherRelation(e);
        //清除待处理凭证
        deleteTempVoucherIndex(e.getDataEntities());
        deleteTempVoucherCFIndex(e.getDataEntities());
        VoucherUtils.updateVerifyLog(e.getDataEntities());
        deleteVoucherSynRelation(e);
        // 清理归档凭证关系
        deleteVoucherFilingRelation(e.getDataEntities());
        recycleNumber(e);
        CDCServiceGLIntegrator.register(CDCRecOperationTypeEnum.Delete, dataEntities);
        // 开启分布式事务且非tcc调用时开启EC事务，嵌套事务异常忽略
        if (TccUtil.isDtxEnable() && !getOption().containsVariable("isTcc")) {
            logger.info("begin delete_voucher ");
            getOperationResult().getMessage();
            try {
                // Starts an EC global session routed to the ai database. A BeginDtxException
                // carrying the nested-transaction code means a session is already active, so it is
                // ignored. Any other failure is logged and rethrown, which aborts the operation.
                ECGlobalSession.begin("delete_voucher", DBRoute.of("ai"), true);
            } catch (Exception bde) {

                if (!(bde instanceof BeginDtxException) || !DtxErrorCodeConstants.NEST_DTX_ERROR.getErrorCode().equals(((BeginDtxException) bde).getErrorCode().getCode())) {
                    logger.error("VoucherDeleteOp--BeginDtxException", bde);
                    throw bde;
                }
            }
        }


        // 回写dap，删除异构关系中间表
        dealDap(e);
        deleteIsomerismRelation(e);
        // 删除云凭证关系表
        deleteVoucherIntegrationSynRelation(e);
    }

    /**
     * Runs only with multi-tenant mode on and the deleteSynRelation option set to true; the option
     * defaults to false when absent.
     */
    private void deleteVoucherIntegrationSynRelation(EndOperationTransactionArgs e) {
        if (MulTenantUtil.isOpenMulTenant() && Boolean.parseBoolean(getOption().getVariableValue("deleteSynRelation", Boolean.FALSE.toString()))) {
            IVoucherSynRelationService service = (IVoucherSynRelationService) GLServiceFactory.getService(IVoucherSynRelationService.class);
            service.deleteVoucherSynRelation(Arrays.stream(e.getDataEntities()).map(x -> x.getLong("id")).collect(Collectors.toSet()));
        }
    }

    /**
     * Collects the ids of vouchers whose sourcetype the import source policy allows and deletes
     * their heterogeneous relations in batches of 1000; e.g. 2500 allowed vouchers give calls of
     * 1000, 1000 and a final 500.
     */
    private void deleteIsomerismRelation(EndOperationTransactionArgs e) {
        Set<Long> voucherIds = new HashSet<>(1000);
        int i = 0;
        VoucherImportSourcePolicy sourcePolicy = new VoucherImportSourcePolicy();
        for (DynamicObject o : e.getDataEntities()) {
            String sourceType = o.get("sourcetype").toString();
            if (sourcePolicy.isAllowed(sourceType)) {
                voucherIds.add(o.getLong("id"));
                i++;
                if (i % 1000 == 0) {
                    // 批量删除
                    ImrVoucherUtil.deleteIsomerismRelation(voucherIds);
                    voucherIds.clear();
                }
            }
        }
        if (!voucherIds.isEmpty()) {
            // 存在未删除的数据
            ImrVoucherUtil.deleteIsomerismRelation(voucherIds);
        }
    }

    /**
     * Runs after the transaction: removes carry-over logs and raises the change-capture delete
     * event for the same entities registered in endOperationTransaction.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        BalanceCarryOverUtils.removeLog(e.getDataEntities());
        CDCServiceGLIntegrator.raiseEvent(CDCRecOperationTypeEnum.Delete, e.getDataEntities());
    }

    /**
     * 回收编码号
     *
     * @param e
     */
    private void recycleNumber(EndOperationTransactionArgs e) {

        // Only D-status vouchers get their number back. The status is first set to B on the
        // in-memory entity, then the bill number is recycled per org under the gl_voucher rule.
        for (DynamicObject vch : e.getDataEntities()) {
            if (STATUS_D.equals(vch.getString("billstatus"))) {
                vch.set("billstatus", "B");
                CodeRuleServiceHelper.recycleNumber("gl_voucher", vch, vch.getString("org_id"), vch.getString("billno"));
            }
        }

    }

    /**
     * 删除内部交易父子关系
     *
     * @param e
     */
    private void deleteVoucherSynRelation(EndOperationTransactionArgs e) {
        // Removes gl_voucher_relation rows whose destination is any deleted voucher; an empty
        // entity array skips the delete.
        List<Long> list = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject vch : e.getDataEntities()) {
            list.add(vch.getLong("id"));
        }
        if (!list.isEmpty()) {
            QFilter fentryId = new QFilter("destvoucherid", "in", list);
            DeleteServiceHelper.delete("gl_voucher_relation", new QFilter[]{fentryId});
        }
    }

    /**
     * 删除凭证归档关系
     *
     * @param entities
     */
    private void deleteVoucherFilingRelation(DynamicObject[] entities) {
        // Filing records are kept but unlinked: voucher ids, person and date are cleared,
        // filingstatus is set to 2, and the records are saved with update.
        if (ArrayUtils.isNotEmpty(entities)) {
            List<Long> voucherIds = Arrays.stream(entities)
                    .map(x -> x.getLong("id"))
                    .collect(Collectors.toList());
            DynamicObject[] filingRecords = BusinessDataServiceHelper.load("gl_filingdata",
                    "voucherid,sendvoucherid,filingstatus,filingperson,filingdate",
                    new QFilter("voucherid", "in", voucherIds).toArray());
            if (ArrayUtils.isNotEmpty(filingRecords)) {
                for (DynamicObject filingRecord : filingRecords) {
                    filingRecord.set("voucherid", 0L);
                    filingRecord.set("sendvoucherid", 0L);
                    filingRecord.set("filingstatus", "2");
                    filingRecord.set("filingperson", 0L);
                    filingRecord.set("filingdate", null);
                    logger.info(String.format("clear_voucher_filing relation on id: %s success", filingRecord.get("id")));
                }
                SaveServiceHelper.update(filingRecords);
            }
        }
    }

    @Override
    protected String getVoucherAction() {
        return "delete";
    }

    /**
     * 按组织、期间汇总dap来源凭证，分批回写删除
     *
     * @param e
     */
    private void dealDap(EndOperationTransactionArgs e) {
        // Nested map of org id -> period id -> voucher id -> bill number, filled only for
        // sourcetype 4. After every 100 such vouchers the map is written back and cleared; e.g.
        // 250 vouchers give batches of 100, 100 and 50, each possibly spread over several orgs and
        // periods.
        Map<Long, Map<Long, Map<Long, String>>> dapVchMap = new HashMap<>();
        int i = 0;
        for (DynamicObject o : e.getDataEntities()) {
            String sourceType = o.get("sourcetype").toString();
            if ("4".equals(sourceType)) {
                Long orgid = o.getLong("org.id");

                Map<Long, Map<Long, String>> periodVch = dapVchMap.computeIfAbsent(orgid, k -> new HashMap<>());
                Long periodid = o.getLong("period.id");
                Map<Long, String> vchId2num = periodVch.computeIfAbsent(periodid, k -> new HashMap<>());
                vchId2num.put(o.getLong("id"), o.getString("billno"));

                i++;
                if (i % 100 == 0) {
                    removeDap(dapVchMap);
                    dapVchMap.clear();
                }
            }
        }
        if (!dapVchMap.isEmpty()) {
            removeDap(dapVchMap);
        }
    }

    /**
     * 按凭证类型处理 1、自动插入凭证，需要删除gl_voucherrelation 2、摊销生成的凭证，需要删除关系gl_voucherrelation分录，并且需要回写摊销表 3、其他，无需处理。
     */
    private void dealVoucherRelation(EndOperationTransactionArgs e) {
        // One counter i covers both lists. A flush happens whenever the combined count reaches a
        // multiple of 100, and only the list that just grew is flushed. Whatever remains in either
        // list is sent after the loop.
        List<DynamicObject> amortVoucherDynList = new ArrayList<>();
        List<DynamicObject> autoVoucherDynList = new ArrayList<>();
        int i = 0;
        Set<Long> ids = new HashSet<>(e.getDataEntities().length);
        Set<Long> synVchIds = new HashSet<>(16);
        for (DynamicObject o : e.getDataEntities()) {
            String sourceType = o.get("sourcetype").toString();
            if ("5".equals(sourceType)) {
                amortVoucherDynList.add(o);
                i++;
                if (i % 100 == 0) {
                    deleteVoucherRelation(amortVoucherDynList);
                    amortVoucherDynList.clear();
                }
            }
            // Sourcetypes 6, 1, 2 and e share one list, so a batch may mix types while
            // rewriteDelRelation classifies it by its first voucher.
            if ("6".equals(sourceType) ||
                    "1".equals(sourceType) ||
                    "2".equals(sourceType) ||
                    "e".equals(sourceType)
            ) {
                autoVoucherDynList.add(o);
                i++;
                if (i % 100 == 0) {
                    deleteVoucherRelation(autoVoucherDynList);
                    autoVoucherDynList.clear();
                }
            }
            // 源单是gl_voucher的凭证，删除其凭证关系
            if (o.getDynamicObject("sourcebilltype") != null &&
                    "gl_voucher".equalsIgnoreCase(o.getDynamicObject("sourcebilltype").getString("id"))) {
                synVchIds.add(o.getLong("id"));
            }

            // 删除凭证消息列表
            ids.add(o.getLong("id"));
        }

        if (!amortVoucherDynList.isEmpty()) {
            deleteVoucherRelation(amortVoucherDynList);
        }
        if (!autoVoucherDynList.isEmpty()) {
            deleteVoucherRelation(autoVoucherDynList);
        }

        // Vouchers whose source bill type is gl_voucher also lose the gl_voucher_relation rows
        // that name them as destination.
        if (!synVchIds.isEmpty()) {
            DeleteServiceHelper.delete("gl_voucher_relation", new QFilter[]{
                    new QFilter("destvoucherid", "in", synVchIds)
            });
        }

        // Notices in both gl_acnotice and gl_cfnotice are removed for every deleted voucher,
        // whatever its source type.
        List<Long> voucherIds = new ArrayList<>(ids);
        NoticeUtils.deleteNoticeByVoucherIds("gl_acnotice", voucherIds);
        NoticeUtils.deleteNoticeByVoucherIds("gl_cfnotice", voucherIds);
    }

    /**
     * 回写dap删除凭证，并删除追溯数据
     *
     * @param dapVchMap
     */
    private void removeDap(Map<Long, Map<Long, Map<Long, String>>> dapVchMap) {

        String cloudId = "fi";
        String appId = "gl";
        for (Map.Entry<Long, Map<Long, Map<Long, String>>> meOrg : dapVchMap.entrySet()) {
            Long orgid = meOrg.getKey();
            Map<Long, Map<Long, String>> periodVchMap = meOrg.getValue();
            for (Map.Entry<Long, Map<Long, String>> mePe : periodVchMap.entrySet()) {
                Map<Long, String> vchID2BillNo = mePe.getValue();
                // Same condition that opened the EC session in endOperationTransaction. With
                // distributed transactions on and no isTcc option, deletions are registered as
                // DtxVoucherDeleteService branches, one per source bill type. Otherwise the DAP
                // write-back runs directly.
                if (TccUtil.isDtxEnable() && !getOption().containsVariable("isTcc")) {

                    logger.info("begin--DtxVoucherDeleteService---");

                    // Groups this period's vouchers by source bill type; each group's bill ids
                    // become the session's business info before its branch is registered.
                    Map<String, List<Map<Long, Voucher>>> map = DapVoucherUtil.getBilltypeAndVoucher(vchID2BillNo);
                    for (Map.Entry<String, List<Map<Long, Voucher>>> entry : map.entrySet()) {
                        List<Map<Long, Voucher>> voucherList = entry.getValue();
                        List<String> businessIds = new ArrayList<>();

                        for (Map<Long, Voucher> voucherMap : voucherList) {
                            for (Long billId : voucherMap.keySet()) {
                                businessIds.add(String.valueOf(billId));
                            }
                        }
                        ECGlobalSession.setBusinessType("dap_" + entry.getKey()); // entry.getKey()是单据类型标识
                        ECGlobalSession.setBusinessInfo(businessIds);

                        VoucherIdsParam voucherIdsParam = new VoucherIdsParam();
                        Map<String, List<Map<Long, Voucher>>> param = new HashMap<>();
                        param.put(entry.getKey(), voucherList);
                        voucherIdsParam.setBilltypeAndVoucher(param);

                        ECGlobalSession.register(cloudId, appId, "DtxVoucherDeleteService", voucherIdsParam);
                    }

                } else {
                    DapVoucherUtil.dapWriteBack(VoucherOperation.Delete, vchID2BillNo);
                }
                // 删除 槽位追溯表和业务数据
                DapDelUpdDataService dapDelUpdDataService = new DapDelUpdDataServiceImpl();
                // Tracker and business voucher data are deleted per org in both paths, and the
                // operation option is passed on.
                dapDelUpdDataService.deleteTrackerAndBizVchOption(orgid, vchID2BillNo.keySet(), getOption());
            }

        }
    }

    /**
     * 删除待处理凭证表
     *
     * @param entities 单据数据包
     */
    protected void deleteTempVoucherIndex(DynamicObject[] entities) {
        // Both temp-index deletes use the same A-or-D status filter and skip the service call when
        // no voucher matches.
        if (ArrayUtils.isNotEmpty(entities)) {
            List<Long> tempStatusVouIds = Arrays.stream(entities).filter(x -> {
                String status = x.getString("billstatus");
                return STATUS_A.equals(status) || STATUS_D.equals(status);
            }).map(x -> x.getLong("id")).collect(Collectors.toList());

            if (!tempStatusVouIds.isEmpty()) {
                TempVoucherService.deleteByIds(tempStatusVouIds.toArray(new Long[tempStatusVouIds.size()]));
            }
        }
    }

    /**
     * 删除待处理凭证CF索引
     *
     * @param entities 单据数据包
     */
    protected void deleteTempVoucherCFIndex(DynamicObject[] entities) {
        // Same filter as deleteTempVoucherIndex, but it clears the CF index through
        // TempVoucherCFService.
        if (ArrayUtils.isNotEmpty(entities)) {
            List<Long> tempStatusVouIds = Arrays.stream(entities).filter(x -> {
                String status = x.getString("billstatus");
                return STATUS_A.equals(status) || STATUS_D.equals(status);
            }).map(x -> x.getLong("id")).collect(Collectors.toList());

            if (!tempStatusVouIds.isEmpty()) {
                TempVoucherCFService.deleteByIds(tempStatusVouIds.toArray(new Long[tempStatusVouIds.size()]));
            }
        }
    }

    /**
     * 添加操作错误信息
     *
     * @param idToMessageMap key=凭证id,value=错误信息
     */
    private void addOperateErrorInfo(Map<Long, String> idToMessageMap) {
        // Adds one Error-level entry per voucher id, with its message, to this operation's result.
        OperationResult operationResult = this.getOperationResult();
        idToMessageMap.forEach((pkValue, errorMsg) -> {
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setMessage(errorMsg);
            errorInfo.setPkValue(pkValue);
            errorInfo.setErrorLevel(ErrorLevel.Error.name());
            operationResult.addErrorInfo(errorInfo);
        });
    }

    /**
     * 跨租户同步的凭证，通过接口删除关联租户的凭证
     *
     * @param dataEntities
     * @return
     */
    private DynamicObject[] synDeleteVoucher(DynamicObject[] dataEntities) {

        // Only vouchers whose sourcetenant id is 0 are checked for synced copies. All others pass
        // through unchanged, and if none qualify the original array is returned.
        DynamicObject[] needSynDeleteDyns = Arrays.stream(dataEntities).filter(x -> x.getLong("sourcetenant.id") == 0).toArray(DynamicObject[]::new);
        if (needSynDeleteDyns.length == 0) {
            return dataEntities;
        }

        // Builds tenant -> related voucher ids so there is one API call per tenant, plus related
        // id -> local id so failures can be mapped back.
        Map<Long, VoucherSynRelationVO> synVoucherRelation = VoucherIntegrationUtil.getSynVoucherRelationVO(Arrays.stream(needSynDeleteDyns).map(x -> x.getLong("id")).collect(Collectors.toSet()));
        Map<TenantKey, Set<Long>> tenantToVchIdMap = new HashMap<>(synVoucherRelation.size());
        Map<Long, Long> relationVchIdToVchIdMap = new HashMap<>(synVoucherRelation.size());
        synVoucherRelation.forEach((voucherId, synVoucherRelationVO) -> {
            CtsyTenant tenant = synVoucherRelationVO.getRelationVchTenant();
            TenantKey tenantKey = MulTenantUtil.getTenantKey(tenant);
            tenantToVchIdMap.computeIfAbsent(tenantKey, k -> new HashSet<>()).add(synVoucherRelationVO.getRelationVchId());
            relationVchIdToVchIdMap.put(synVoucherRelationVO.getRelationVchId(), voucherId);
        });

        // 凭证id 异常信息
        Map<Long, String> errorMessageMap = new HashMap<>(8);
        tenantToVchIdMap.forEach((tenantKey, vchIdSet) -> {
            Map<String, Object> body = new HashMap<>(8);
            body.put("voucherIds", vchIdSet);

            // An unknown or invalid tenant skips the call and marks each affected local voucher
            // with a tenant-not-found message.
            if (Objects.isNull(tenantKey) || !tenantKey.isValid()) {
                String errorMessage = ResManager.loadKDString("删除凭证失败：未找到租户信息，tenantKey:%s。", "VoucherDeleteOp_0", "fi-gl-opplugin", tenantKey);
                vchIdSet.forEach(vchId -> errorMessageMap.put(relationVchIdToVchIdMap.get(vchId), errorMessage));
                return;
            }

            String tenantId = tenantKey.getTenantId();
            String accountId = tenantKey.getAccountId();
            String tenantName = MulTenantUtil.getTenantName(tenantId, accountId);
            @SuppressWarnings("unchecked")
            Map<String, Object> apiResult = (Map<String, Object>) CtsyApiDispatchServiceHelper.invokeWebApi(tenantId, accountId, DELETE_VOUCHER_URL, body);
            // On a failed status, data holds related voucher id -> message. An empty map aborts
            // the whole operation with the API's message; otherwise each message is attached to
            // the matching local voucher.
            if (!(boolean) apiResult.get("status")) {
                Map<Long, String> data = JSON.parseObject((String) apiResult.get("data"), new TypeReference<Map<Long, String>>() {});
                if (data.isEmpty()) {
                    throw new KDBizException(apiResult.get("message").toString());
                }
                data.forEach((vchId, message) -> errorMessageMap.put(relationVchIdToVchIdMap.get(vchId), ResManager.loadKDString("删除凭证失败：租户（名称：%1$s）%2$s。", "VoucherDeleteOp_1", "fi-gl-opplugin", tenantName, message)));
            }
        });

        addOperateErrorInfo(errorMessageMap);
        // Vouchers with an error are dropped, so the rest of the delete only runs on vouchers
        // whose related copies were removed; vouchers without sync relations stay in.
        return Arrays.stream(dataEntities).filter(x -> !errorMessageMap.containsKey(x.getLong("id"))).toArray(DynamicObject[]::new);
    }

}
