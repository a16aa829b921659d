/*
 * Submits general-ledger vouchers. Before the transaction it widens the loaded fields, registers
 * validators, and can move vouchers straight to audited or posted state. After the transaction it
 * runs write-off, carry-over logging, redundancy refresh, CDC registration, and
 * distributed-transaction registrations for FAH sync and multi-tenant integration. Instance state
 * ties the phases together: lockValidator is created in onAddValidators and closed in
 * onReturnOperation, errorInfos is filled by the deficit validator and merged on return, and
 * logicActions is set during beginOperationTransaction and later read by getLogicVoucherActions.
 * After commit, reverse vouchers get reciprocal write-off and every voucher gets business-number
 * write-off and a CDC event.
 */
package kd.fi.gl.voucher.opplugin;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.ext.fi.ai.v2.fah.service.DapDelUpdDataService;
import kd.bos.ext.fi.ai.v2.fah.service.impl.DapDelUpdDataServiceImpl;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.sdk.exception.BeginDtxException;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.ReverseRelationVO;
import kd.fi.bd.indexing.constant.CDCRecOperationTypeEnum;
import kd.fi.bd.indexing.integrator.CDCServiceGLIntegrator;
import kd.fi.bd.interfaces.service.voucher.IVoucherReverseService;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.voucher.writeoff.WriteOffService;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.ImrVoucherUtil;
import kd.fi.gl.util.MulTenantUtil;
import kd.fi.gl.util.voucher.VoucherIntegrationUtil;
import kd.fi.gl.voucher.IVoucherService;
import kd.fi.gl.voucher.VoucherEntryRedundantService;
import kd.fi.gl.voucher.carryover.utils.BalanceCarryOverUtils;
import kd.fi.gl.voucher.dtxservice.VoucherIdsParam;
import kd.fi.gl.voucher.dtxservice.VoucherSynSubmitParam;
import kd.fi.gl.voucher.param.VoucherSynBillNoParam;
import kd.fi.gl.voucher.service.IVoucherSynRelationService;
import kd.fi.gl.voucher.util.VoucherFieldKeyListProxy;
import kd.fi.gl.voucher.util.VoucherUtils;
import kd.fi.gl.voucher.validate.BalanceRecalculateValidator;
import kd.fi.gl.voucher.validate.MechanismVFieldControlValidator;
import kd.fi.gl.voucher.validate.ReverseVoucherSubmitValidator;
import kd.fi.gl.voucher.validate.VoucherBizDateInitializer;
import kd.fi.gl.voucher.validate.VoucherClosePeriodValidator;
import kd.fi.gl.voucher.validate.VoucherIctDataChangeValidator;
import kd.fi.gl.voucher.validate.VoucherLicenseCheckValidator;
import kd.fi.gl.voucher.validate.VoucherLockValidator;
import kd.fi.gl.voucher.validate.VoucherMulTenantValidator;
import kd.fi.gl.voucher.validate.VoucherShardingValidator;
import kd.fi.gl.voucher.validate.VoucherSubmitDeficitValidator;
import kd.fi.gl.voucher.validate.VoucherSubmitValidator;
import kd.fi.gl.voucher.vo.TenantKey;
import kd.fi.gl.voucher.vo.VoucherSynRelationVO;

public class VoucherSubmitOp extends AbstractVoucherServicePlugIn {

    private static final Log logger = LogFactory.getLog(VoucherSubmitOp.class);
    /**
     * Header fields appended to every submit load so later steps (auto audit/post, DAP sync,
     * integration, reverse handling) can read them without reloading.
     */
    private static final List<String> ALL_PREPARE_PROPERTYS = ImmutableList.of("createtime", "modifytime", "posttime",
            "bookeddate", "bizdate", "auditdate", "creator", "submitter", "auditor", "cashier", "poster", "modifier",
            "attachment", "book", "booktype", "localcur", "creditlocamount", "debitlocamount", "errorstatus", "ischeck",
            "ispost", "isreverse", "mainstatus", "period", "sourcetype", "suppstatus", "sourcebill", "sourcebilltype",
            "sendnotice", "vouchertype", "vdescription","againsttype","sourcetenant","extsystemvchid");

    /**
     * Used both as the database route key for the distributed sessions and as the cloud id when
     * registering their services.
     */
    private static final String CLOUD_ID = "fi";
    private static final String APP_ID = "gl";
    /**
     * Kept so onReturnOperation can close it. It stays null when onAddValidators returns early for
     * cash-flow adjustment.
     */
    private VoucherLockValidator lockValidator;

    // 由VoucherSubmitDeficitValidator收集的错误信息，返回时合并进操作结果
    private List<ValidationErrorInfo> errorInfos = new ArrayList<>(1);

    // 支持在提交时指定下一步动作
    private String[] logicActions;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The fields are appended before the list is wrapped, so the proxy sees the full set.
        e.getFieldKeys().addAll(ALL_PREPARE_PROPERTYS);
        e.setFieldKeys(VoucherFieldKeyListProxy.getProxyInstance(e.getFieldKeys(), this.billEntityType));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Only the string "true" skips the checks below. The validators added by super are still
        // kept.
        if (getOption().containsVariable("isCfAdjust")
                && "true".equals(getOption().getVariableValue("isCfAdjust"))) {
            // 现金流量调整无需执行以下校验
            return;
        }

        // Licence, tenant and close-period validators apply only when multi-tenant mode is on.
        if (MulTenantUtil.isOpenMulTenant()) {
            e.getValidators().add(new VoucherLicenseCheckValidator());
            e.getValidators().add(new VoucherMulTenantValidator());
            e.getValidators().add(new VoucherClosePeriodValidator());
        }
        e.getValidators().add(new VoucherSubmitValidator());
        e.getValidators().add(new ReverseVoucherSubmitValidator());
        // The validator receives this shared list by reference and fills it. onReturnOperation
        // later merges it into the result.
        e.getValidators().add(new VoucherSubmitDeficitValidator(errorInfos));
        e.getValidators().add(new MechanismVFieldControlValidator());
        e.getValidators().add(new VoucherBizDateInitializer());
        e.getValidators().add(new VoucherIctDataChangeValidator());
        // The reference is stored as well as registered, so the lock can be released after the
        // operation returns.
        e.getValidators().add(lockValidator = new VoucherLockValidator());
        e.getValidators().add(new BalanceRecalculateValidator());
        // 添加凭证分库校验
        e.getValidators().add(new VoucherShardingValidator());
    }

    /**
     * 把凭证准入时的校验信息合并进结果里
     */
    @Override
    public void onReturnOperation(ReturnOperationArgs e) {

        try {
            // Merging is skipped when the option "sysvoucher" is present or when the deficit
            // validator reported nothing.
            if (!getOption().containsVariable("sysvoucher") && !errorInfos.isEmpty()) {
                // The primary keys already present among the result's error infos, built before any
                // collected error is added.
                List<Object> errorPkValues = new ArrayList<>(errorInfos.size());
                for (OperateErrorInfo operateErrorInfo : e.getOperationResult().getAllErrorInfo()) {
                    errorPkValues.add(operateErrorInfo.getPkValue());
                }
                // Every collected error is appended to the result. Its key goes into the success
                // ids only if it is not "0" and had no earlier error. Example: existing error keys
                // {101} and collected keys 101, 102, 0 give success ids gaining only 102.
                errorInfos.forEach(errorInfo -> {
                    e.getOperationResult().addErrorInfo(errorInfo);
                    // 主键非0且不在已有错误信息中的，加入成功列表
                    if (!"0".equals(errorInfo.getPkValue().toString()) && !errorPkValues.contains(errorInfo.getPkValue())){
                        e.getOperationResult().getSuccessPkIds().add(errorInfo.getPkValue());
                    }
                });
            }
            super.onReturnOperation(e);
        } finally {
            // Runs in finally so the lock is released even if the merge or super throws. The null
            // check covers the cash-flow path, where the validator was never created.
            if (lockValidator != null)
                lockValidator.close();
        }
    }

    @Override
    public IVoucherService getService(DynamicObject vchObj) {
        IVoucherService i;
        // Reverse vouchers get the service keyed "submitReverse" and all others "submitStandrad".
        // Both keys are passed as they stand.
        if (vchObj.getBoolean("isreverse")) {
            i = getServiceImpl("submitReverse");
        } else {
            i = getServiceImpl("submitStandrad");
        }
        return i;
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntitys = e.getDataEntities();
        // Audit, cashier and post fields are adjusted on the in-memory vouchers before super's
        // transaction work saves them.
        autoPost(dataEntitys);
        VoucherMarkErrorUtil.touchStatusWhenSubmit(dataEntitys);
    }

    /**
     * 支持在提交时一步操作到审核或审核、过账<br>
     * option里vchstatus为C则提交并审核，为P则提交、审核并过账
     *
     * @param dataEntitys 凭证数据
     */
    private void autoPost(DynamicObject[] dataEntitys) {
        // Without the "vchstatus" option, logicActions stays null and every voucher has audit and
        // post data cleared.
        if (getOption().containsVariable("vchstatus")) {

            String status = getOption().getVariableValue("vchstatus");
            // Matching ignores case, so "c" and "p" behave like "C" and "P". Any other value
            // yields plain submit.
            if ("C".equalsIgnoreCase(status)) {
                logicActions = new String[] {"submit", "audit" };
            } else if ("P".equalsIgnoreCase(status)) {
                logicActions = new String[] {"submit", "audit", "post" };
            } else {
                logicActions = new String[] {"submit" };
            }

            // C sets audit data and clears cashier and poster. P sets audit, cashier-check and
            // post data. Any other value clears audit and post, like the no-option branch.
            for (DynamicObject dyn : dataEntitys) {
                if ("C".equalsIgnoreCase(status)) {
                    setAuditInfo(dyn);
                    clearCashInfo(dyn);
                    clearPostInfo(dyn);
                } else if ("P".equalsIgnoreCase(status)) {
                    setAuditInfo(dyn);
                    setCheckInfo(dyn);
                    setPostInfo(dyn);
                } else {
                    clearAuditInfo(dyn);
                    clearPostInfo(dyn);
                }
            }

        } else {
            for (DynamicObject dyn : dataEntitys) {
                clearAuditInfo(dyn);
                clearPostInfo(dyn);
            }
        }
    }

    private void setAuditInfo(DynamicObject dyn) {
        // Bill status is always set to C, but an auditor already on the voucher is kept along with
        // its date.
        dyn.set("billstatus", "C");
        if (dyn.getDynamicObject("auditor") == null) {
            dyn.set("auditor", RequestContext.get().getCurrUserId());
            // Both the reference and its id column get the current user so the two stay in step.
            dyn.set(GLField.id_("auditor"), RequestContext.get().getCurrUserId());
            dyn.set("auditdate", new Date());
        }
    }

    private void setCheckInfo(DynamicObject dyn) {

        // Only a cash-check value of "b" is advanced to "c" and given a cashier. Any other value
        // has the cashier cleared.
        if (dyn.getString("ischeck").equals("b")) {
            dyn.set("ischeck", "c");
            if (dyn.getDynamicObject("cashier") == null) {
                dyn.set("cashier", RequestContext.get().getCurrUserId());
                dyn.set(GLField.id_("cashier"), RequestContext.get().getCurrUserId());

            }
        } else {
            clearCashInfo(dyn);
        }

    }

    private void setPostInfo(DynamicObject dyn) {
        dyn.set("ispost", true);
        // An existing poster and post time are kept. The ispost flag is set regardless.
        if (dyn.getDynamicObject("poster") == null) {
            dyn.set("poster", RequestContext.get().getCurrUserId());
            dyn.set(GLField.id_("poster"), RequestContext.get().getCurrUserId());
            dyn.set("posttime", new Date());
        }
    }

    private void clearAuditInfo(DynamicObject dyn) {
        // Each clear helper nulls the reference and sets its id column to 0, keeping both
        // representations consistent.
        dyn.set("auditor", null);
        dyn.set(GLField.id_("auditor"), 0L);
        dyn.set("auditdate", null);
    }

    private void clearPostInfo(DynamicObject dyn) {
        dyn.set("poster", null);
        dyn.set(GLField.id_("poster"), 0L);
        dyn.set("posttime", null);
    }

    private void clearCashInfo(DynamicObject dyn) {
        dyn.set("cashier", null);
        dyn.set(GLField.id_("cashier"), 0L);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        // 标记正反凭冲销要补充信息
        List<DynamicObject> reverseVouchers =
                Arrays.stream(e.getDataEntities()).filter(x -> x.getBoolean("isreverse")).collect(Collectors.toList());
        // All reverse vouchers in the batch are passed, possibly as an empty list.
        WriteOffService.submit(reverseVouchers);

        // 来源类型为c的凭证写结转日志
        if (Arrays.stream(e.getDataEntities()).anyMatch(dyn -> "c".equals(dyn.getString("sourcetype")))
                && e.getDataEntities()[0].getDynamicObjectType().getProperties().get("entries") != null) {
            BalanceCarryOverUtils.writeLog(e.getDataEntities(), this.getOption());
        }

        // 处理期间变化的凭证，重新刷新冗余信息
        List<DynamicObject> periodChangedVouchers =
                Arrays.stream(e.getDataEntities()).filter(VoucherEntryRedundantService.isChangedPeriod).collect(Collectors.toList());

        // Of the vouchers whose period changed, only those loaded partly need their entry
        // redundancy refreshed here.
        Set<DynamicObject> partLoadAndPeriodVouchers = VoucherEntryRedundantService.filterPartlyLoadVouchers(periodChangedVouchers);
        if (!partLoadAndPeriodVouchers.isEmpty()) {
            logger.info("voucher_partly_load_with_period_change id: {}, reinit entry period field.", partLoadAndPeriodVouchers.stream()
                .map(x -> x.getLong("id"))
                .collect(Collectors.toList()));
            VoucherEntryRedundantService.checkAndUpdateVoucherRedundantInfo(partLoadAndPeriodVouchers.toArray(new DynamicObject[0]));
        }

        // CDC
        CDCServiceGLIntegrator.register(CDCRecOperationTypeEnum.Update, e.getDataEntities());

        // DTX
        try {
            if (DebugTrace.enable())
                logger.info("VoucherSubmitOp_beginDtx_start.");
            // Opens the global compensating session that the DAP registrations below join. It is
            // marked asynchronous.
            ECGlobalSession
                    .begin("submit_voucher", DBRoute.of(VoucherSubmitOp.CLOUD_ID), true);
            ECGlobalSession.setAsync(true);
            if (DebugTrace.enable())
                logger.info("VoucherSubmitOp_beginDtx_start done.");
        } catch (Exception bde) {
            logger.error("VoucherSubmitOp_beginDtx_error: " + bde.getMessage(), bde);
            // A nested-transaction error means an outer session is already open, so it is
            // swallowed and reused. Any other failure is rethrown and aborts the submit.
            if (bde instanceof BeginDtxException && DtxErrorCodeConstants.NEST_DTX_ERROR.getErrorCode()
                    .equals(((BeginDtxException)bde).getErrorCode().getCode())) {
                // 嵌套事务时沿用外层事务
            } else
                throw bde;
        }

        // DAP凭证提交信息同步
        if (!getOption().containsVariable("isdap")) {
            // Only vouchers with source type "4" are synced, in slices of 100. For example, 250
            // vouchers give batches of 100, 100 and 50. Duplicate ids within a batch would make
            // toMap throw IllegalStateException.
            Lists.partition(Arrays
                    .stream(e.getDataEntities()).filter(x -> "4".equals(x.get("sourcetype").toString()))
                    .collect(Collectors.toList()), 100)
                    .forEach(voucherList -> {
                        Map<Long, String> ids = voucherList.stream().collect(
                                Collectors.toMap(x -> x.getLong("id"), x -> x.getString("billno")));
                        VoucherIdsParam voucherIdsParam = new VoucherIdsParam();
                        voucherIdsParam.setVchID2BillNo(ids);
                        if (DebugTrace.enable())
                            logger.info("begin to execute DtxVoucherSubmitService on: " + ids);
                        // 更新FAH中凭证的期间及日期
                        List<Object[]> dapVoucherParams = new ArrayList<>(voucherList.size());
                        for (DynamicObject dataEntitie : voucherList) {
                            // Each row is period id, booked date, business date, then voucher id.
                            // The FAH records are updated synchronously before the service is
                            // registered on the session.
                            dapVoucherParams.add(new Object[] {
                                    dataEntitie.getLong("period.id"), dataEntitie.getDate("bookeddate"),
                                    dataEntitie.getDate("bizdate"),
                                    dataEntitie.getLong("id")});
                        }

                        DapDelUpdDataService dapDelUpdDataService = new DapDelUpdDataServiceImpl();
                        dapDelUpdDataService.updateBizVchAndTrackerByVchId(dapVoucherParams);
                        ECGlobalSession.register(VoucherSubmitOp.CLOUD_ID, VoucherSubmitOp.APP_ID,
                                "DtxVoucherSubmitService", voucherIdsParam);
                    });

        }

        // 保存异构凭证关联关系
        ImrVoucherUtil.insertIsomerismRelation(getOption(), e.getDataEntities());

        // Read once, before the multi-tenant branch.
        boolean mainTenant = MulTenantUtil.isMainTenant();

        if (MulTenantUtil.isOpenMulTenant()) {
            // 凭证集成时保存正反冲关系
            if (Boolean.parseBoolean(getOption().getVariableValue("voucherIntegration", "false"))) {
                saveReverseRelation(Arrays.stream(e.getDataEntities()).filter(x -> x.getBoolean("isreverse")).collect(Collectors.toSet()));
                //保存集成凭证关系
                saveVoucherSynRelation(e.getDataEntities());
            }
            // A non-main tenant pushes only vouchers it originated (source tenant id 0). The main
            // tenant writes bill numbers back only for vouchers received from another tenant
            // (non-zero source tenant id).
            if (!mainTenant) {
                // 子系统，提交
                voucherSynSubmit(Arrays.stream(e.getDataEntities()).filter(x -> x.getLong("sourcetenant.id") == 0).map(x -> x.getLong("id")).collect(Collectors.toSet()));
            } else {
                // 主系统：回写
                synBillNo(Arrays.stream(e.getDataEntities()).filter(x -> x.getLong("sourcetenant.id") != 0).collect(Collectors.toSet()));
            }
        }

    }

    /**
     * 保存集成凭证关系信息
     * @param dataEntities 凭证数据
     */
    private void saveVoucherSynRelation(DynamicObject[] dataEntities) {
        IVoucherSynRelationService service = (IVoucherSynRelationService) GLServiceFactory.getService(IVoucherSynRelationService.class);
        List<DynamicObject> voucherDynList = Arrays.stream(dataEntities).collect(Collectors.toList());

        // Maps each voucher id to its extsystemvchid. A repeated id keeps the last value.
        Map<Long, Long> targetVchIdToSourceVchIdMap = new HashMap<>(8);
        voucherDynList.forEach(voucherDyn -> targetVchIdToSourceVchIdMap.put(voucherDyn.getLong("id"),
                voucherDyn.getLong("extsystemvchid")));
        service.saveVoucherSynRelation(targetVchIdToSourceVchIdMap, voucherDynList);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // 如果是反向凭证，要执行相应的自动核销
        if (e.getDataEntities().length > 0) {
            // Only the vouchers flagged as reverse are passed to the write-off.
            DynamicObject[] reverseVchs = Arrays.stream(e.getDataEntities())
                    .filter(x -> x.getBoolean("isreverse")).toArray(DynamicObject[]::new);
            boolean isreverse = reverseVchs.length > 0;
            if (isreverse) {
                reverseVchAutoWriteOff(reverseVchs);

            }
        }
        // Times only the business-number write-off, which covers every submitted voucher and its
        // organisation.
        long startTime = System.currentTimeMillis();
        // 按业务编码核销
        Set<Long> vchIdSet = new HashSet<Long>();
        Set<Long> orgIds = new HashSet<Long>();
        Arrays.stream(e.getDataEntities()).forEach(x -> {
            vchIdSet.add(x.getLong("id"));
            orgIds.add(x.getLong("org_id"));
        });
        VoucherUtils.doWriteOffByBizNum(vchIdSet, orgIds);
        logger.info("VoucherSubmitOp_doWriteOffByBizNum:{}", System.currentTimeMillis() - startTime);
        // CDC 事件触发
        CDCServiceGLIntegrator.raiseEvent(CDCRecOperationTypeEnum.Update, e.getDataEntities());
    }

    /**
     * 反向凭证自动财务核销
     * @param dataEntities 凭证对象
     */
    private void reverseVchAutoWriteOff(DynamicObject[] dataEntities) {
        // The list starts with the submitted reverse vouchers and is extended with the source
        // vouchers found through the reverse relation. The account-current query then covers both
        // sides.
        List<Long> vchIds = Arrays.stream(dataEntities).map(v -> v.getLong("id")).collect(Collectors.toList());

        // 查找被冲销的原凭证
        QFilter filter = new QFilter("targentity", "in", vchIds);
        try (DataSet reverDs =
                QueryServiceHelper.queryDataSet(ReciprocalUtils.class.getName(), "gl_reverserelation", "srcentity",
                        filter.toArray(), null)) {
            while (reverDs.hasNext()) {
                vchIds.add(reverDs.next().getLong("srcentity"));
            }
        }

        Set<Long> accCurIds = new HashSet<>(vchIds.size());
        List<Long> acctIds = new ArrayList<>(vchIds.size());
        List<Long> acctMasterIds = new ArrayList<>(vchIds.size());

        Long orgId = 0L;
        Long bookTypeId = 0L;
        Long accountTableId = 0L;

        filter = new QFilter("voucherid", "in", vchIds);
        // Account-current rows with status "2" are excluded.
        filter.and(new QFilter("status", "!=", "2"));

        Set<Long> orgIds = new HashSet<>();
        Set<Date> bookDates = new HashSet<>();
        Arrays.stream(dataEntities).forEach(vch -> {
            orgIds.add(vch.getLong("org_id"));
            bookDates.add(vch.getDate("bookeddate"));
        });
        // The sharding hint narrows the account-current lookup to the organisations and booked
        // dates of the submitted vouchers, not of the source vouchers added above.
        try (ShardingHintContext ctx =
                ShardingHintContext
                        .createAndSet(
                                "t_gl_acccurrent", new HintCondition[] {new HintCondition("forgid", "in", orgIds),
                                new HintCondition("fbookeddate", "in", bookDates)})
                        .prepareShardingIndex()) {

            // 再查往来数据
            try (DataSet reverDs = QueryServiceHelper.queryDataSet(ReciprocalUtils.class.getName(), "gl_acccurrent",
                    "id,org,booktype,accounttable,account.id,account.masterid", filter.toArray(), null)) {
                while (reverDs.hasNext()) {
                    Row next = reverDs.next();
                    accCurIds.add(next.getLong("id"));
                    acctIds.add(next.getLong("account.id"));
                    acctMasterIds.add(next.getLong("account.masterid"));
                    // Organisation, book type and account table come from the first row with a
                    // non-zero organisation. Later rows do not change them. Example: rows with org
                    // 0, 7, 9 give orgId 7 and the book type and table of that row.
                    if (orgId.longValue() == 0) {
                        orgId = next.getLong("org");
                        bookTypeId = next.getLong("booktype");
                        accountTableId = next.getLong("accounttable");
                    }
                }

            }
        }

        // If no usable row was found, the ids stay 0 and no write-off is attempted.
        if (orgId.longValue() == 0L || bookTypeId.longValue() == 0L) {
            // 没找到就结束
            return;
        }

        ReciprocalUtils.preciseWriteOff(orgId, bookTypeId, accountTableId, acctMasterIds, acctIds, accCurIds);
    }

    @Override
    protected String[] getLogicVoucherActions() {
        // Null unless autoPost saw the "vchstatus" option, in which case the submit, audit or post
        // chain chosen there is returned.
        return logicActions == null ? super.getLogicVoucherActions() : logicActions;
    }

    @Override
    protected String getVoucherAction() {
        return "submit";
    }


    /**
     * 凭证集成提交
     *
     * @param vchIdSet 集成凭证Id
     */
    private void voucherSynSubmit(Set<Long> vchIdSet) {
        // An empty or null set skips creating the session.
        if (CollectionUtils.isEmpty(vchIdSet)) {
            return;
        }

        // Uses its own session, separate from the "submit_voucher" global session, with the
        // voucher ids as string business info. One registration carries the whole set.
        ECSession ecSession = DtxFactory.createEC("voucher_integration");
        //设置当前数据库的数据中心
        ecSession.setDbRoute(DBRoute.of(VoucherSubmitOp.CLOUD_ID));
        ecSession.setBusinessType("integration");
        ecSession.setBusinessInfo(vchIdSet.stream().map(String::valueOf).collect(Collectors.toList()));

        ecSession.begin(true);
        VoucherSynSubmitParam voucherSynSubmitParam = new VoucherSynSubmitParam(vchIdSet);
        ecSession.register(VoucherSubmitOp.CLOUD_ID, VoucherSubmitOp.APP_ID,
                "DtxVoucherSynSubmitService", voucherSynSubmitParam);
    }

    /**
     * 主系统提交集成凭证后，按租户回写凭证号
     *
     * @param needSynBillNoDynSet 子系统集成凭证数据
     */
    private void synBillNo(Set<DynamicObject> needSynBillNoDynSet) {
        if (CollectionUtils.isEmpty(needSynBillNoDynSet)) {
            return;
        }

        // Unlike voucherSynSubmit, this session commits asynchronously.
        ECSession ecSession = DtxFactory.createEC("voucher_integration");
        //异步提交
        ecSession.setAsyncCommit(true);
        //设置当前数据库的数据中心
        ecSession.setDbRoute(DBRoute.of(VoucherSubmitOp.CLOUD_ID));
        ecSession.setBusinessType("integration");
        ecSession.setBusinessInfo(needSynBillNoDynSet.stream().map(x -> String.valueOf(x.getLong("id")))
                .collect(Collectors.toList()));

        ecSession.begin(true);

        //集成凭证关系
        Set<Long> vocuherIdSet = needSynBillNoDynSet.stream().map(vchDyn -> vchDyn.getLong("id")).collect(Collectors.toSet());
        // Vouchers with no relation entry are skipped below and get no write-back.
        Map<Long, VoucherSynRelationVO> synVoucherRelationMap = VoucherIntegrationUtil.getSynVoucherRelationVO(vocuherIdSet);

        //使用Table，便于根据tenant分组。
        Table<TenantKey, Long, String> synBillNoTable = HashBasedTable.create();
        needSynBillNoDynSet.forEach(vchDyn -> {
            VoucherSynRelationVO voucherSynRelationVO = synVoucherRelationMap.get(vchDyn.getLong("id"));
            if (Objects.nonNull(voucherSynRelationVO)) {
                CtsyTenant tenant = voucherSynRelationVO.getRelationVchTenant();
                TenantKey tenantKey = MulTenantUtil.getTenantKey(tenant);
                synBillNoTable.put(tenantKey, voucherSynRelationVO.getRelationVchId(), vchDyn.getString("billno"));
            }
        });


        // One write-back service is registered per tenant, carrying that tenant's relation-id to
        // bill-number map.
        synBillNoTable.rowMap().forEach((tenantKey, synBillNoMap) -> {
            VoucherSynBillNoParam voucherSynBillNoParam = new VoucherSynBillNoParam(synBillNoMap, tenantKey);
            ecSession.register(VoucherSubmitOp.CLOUD_ID, VoucherSubmitOp.APP_ID,
                    "DtxVoucherSynBillNoService", voucherSynBillNoParam);
        });
    }


    /**
     * 保存正反冲关系
     *
     * @param dynamicObjects 凭证集合
     */
    private void saveReverseRelation(Collection<DynamicObject> dynamicObjects) {
        // Nothing is saved when no reverse voucher is present.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return;
        }
        IVoucherReverseService service = (IVoucherReverseService) BDGLServiceFactory.getService(IVoucherReverseService.class);
        // Each relation pairs the voucher's sourcebill as source with its own id as target, plus
        // its againsttype. Equal value objects collapse in the set.
        service.saveReverseRelation(dynamicObjects.stream()
                .map(dyn -> new ReverseRelationVO(dyn.getLong("sourcebill"), dyn.getLong("id"), dyn.getString("againsttype")))
                .collect(Collectors.toSet()));
    }
}
