/*
 * Runs the save operation for general-ledger vouchers. onPreparePropertys loads the needed fields,
 * and onAddValidators registers the checks, two of which are kept by this class.
 * beginOperationTransaction resets the audit-related users and checks the configured status.
 * endOperationTransaction refreshes indexes, splits vouchers into cash-flow preset and non-preset
 * groups, and processes them in batches of 1000. onReturnOperation runs last: it recycles the
 * numbers recorded in idAndNo for vouchers that did not save, then always closes the lock
 * validator.
 */
package kd.fi.gl.voucher.opplugin;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.helper.VoucherCashFlowPresetFilterHelper;
import kd.fi.bd.indexing.constant.CDCRecOperationTypeEnum;
import kd.fi.bd.indexing.integrator.CDCServiceGLIntegrator;
import kd.fi.bd.service.voucher.TempVoucherCFService;
import kd.fi.bd.util.CashflowLocalSetUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.common.CashflowStatus;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.BusinessLimitService;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.ImrVoucherUtil;
import kd.fi.gl.util.MulTenantUtil;
import kd.fi.gl.voucher.VoucherEntryRedundantService;
import kd.fi.gl.voucher.count.VoucherCountHelper;
import kd.fi.gl.voucher.dtxservice.VoucherPresetParm;
import kd.fi.gl.voucher.preset.CashFlowPresetService;
import kd.fi.gl.voucher.util.VoucherFieldKeyListProxy;
import kd.fi.gl.voucher.util.VoucherUtils;
import kd.fi.gl.voucher.validate.DapReverseVoucherValidator;
import kd.fi.gl.voucher.validate.MechanismVFieldControlValidator;
import kd.fi.gl.voucher.validate.VoucherBizDateInitializer;
import kd.fi.gl.voucher.validate.VoucherClosePeriodValidator;
import kd.fi.gl.voucher.validate.VoucherIntegrationValidator;
import kd.fi.gl.voucher.validate.VoucherLockValidator;
import kd.fi.gl.voucher.validate.VoucherSaveNumberValidator;
import kd.fi.gl.voucher.validate.VoucherSaveValidator;
import kd.fi.gl.voucher.validate.VoucherShardingValidator;
import kd.sdk.fi.gl.extpoint.cashflow.VoucherPresetFilterParam;

/**
 * 保存凭证操作插件
 */
public class VoucherSaveOp extends AbstractOperationServicePlugIn {
    private static final Log LOG = LogFactory.getLog(VoucherSaveOp.class);
    private static final String CLOUD_ID = "fi";
    private static final String APP_ID = "gl";
    /**
     * Fields added to every save load, on top of whatever the operation already requested.
     */
    private static final List<String> ALL_PREPARE_PROPERTYS = ImmutableList.of("createtime",
            "bizdate", "sourcetype", "bookeddate", "period", "creator", "submitter", "auditor",
            "cashier", "poster", "book", "booktype", "localcur", "creditlocamount",
            "debitlocamount", "errorstatus", "errormsg", "isreverse", "ischeck", "mainstatus",
            "suppstatus", "vdescription", "againsttype");

    /**
     * Kept from onAddValidators so onReturnOperation can close it; stays null if validators were
     * never added.
     */
    private VoucherLockValidator lockValidator;
    /**
     * Handed to VoucherSaveValidator, which is the only code here given it; onReturnOperation
     * treats its keys as the vouchers whose numbers may need recycling.
     */
    private Map<Long, String> idAndNo = new HashMap<>(100);

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        // The finally block closes the lock validator even when loading or recycling numbers
        // throws.
        try {
            super.onReturnOperation(e);
            List<Object> successIds = e.getOperationResult().getSuccessPkIds();
            // Copies the keys so removeAll does not change idAndNo. For example, keys {1,2,3} with
            // successes {1,3} leave {2} to recycle.
            Set<Object> failedVids = new HashSet<>(this.idAndNo.keySet());
            failedVids.removeAll(successIds);
            if (!failedVids.isEmpty()) {
                this.reyVoucherBillNo(failedVids, idAndNo);
            }
        } finally {
            if (this.lockValidator != null) {
                this.lockValidator.close();
            }
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Rejects an oversized batch before any fields are added or data is loaded.
        BusinessLimitService.checkOpBatchSizeLimit("gl_voucher", e.getIds().length);
        e.getFieldKeys().addAll(ALL_PREPARE_PROPERTYS);
        // The list is wrapped only after the fixed fields are in, so the two keys added below go
        // through the wrapper returned by VoucherFieldKeyListProxy.
        e.setFieldKeys(VoucherFieldKeyListProxy.getProxyInstance(e.getFieldKeys(), this.billEntityType));
        e.getFieldKeys().add("sourcetenant");
        e.getFieldKeys().add("sourcebilltype");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 配置的自定义状态
        String voucherStatus = VoucherStatusConvertConfig.getStatus("save");
        // A blank configured status turns the per-voucher status check off.
        boolean checkStatus = StringUtils.isNotBlank(voucherStatus);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject voucherDynObj : dataEntities) {
            // Saving clears auditor, poster and cashier before fillUser sets the user fields from
            // the operate option.
            voucherDynObj.set("auditor", null);
            voucherDynObj.set("poster", null);
            voucherDynObj.set("cashier", null);
            VoucherUtils.fillUser(voucherDynObj, this.operateOption);
            // 自定义状态设置失败时进行提示
            if (checkStatus && !voucherStatus.equals(voucherDynObj.getString("billstatus"))) {
                throw new KDBizException(
                        ResManager.loadKDString("单据状态转换失败，请联系系统管理员查看。", "VoucherSaveOp_0", "fi-gl-opplugin", new Object[0]));
            }
        }
        VoucherEntryRedundantService.updateVoucherRedundantInfoOnDynamicObj(dataEntities);
        // The opening change log is written only when the option lacks isFirstOperation. The
        // closing one at the end of endOperationTransaction is always written.
        if (!getOption().containsVariable("isFirstOperation")) {
            VoucherCountHelper.createChangeLog(e.getDataEntities(), "save", true);
        }
        // 移除错误信息
        for (DynamicObject vchDyn : dataEntities) {
            // Runs last, after redundant info and the change log, so each voucher is saved without
            // its earlier error mark.
            VoucherMarkErrorUtil.removeError(vchDyn);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // 注册CDC事务回调（新增）
        CDCServiceGLIntegrator.register(CDCRecOperationTypeEnum.New, dataEntities);
        // 插入/更新临时凭证索引
        AbstractVoucherServicePlugIn.updateTempVoucherIndex(dataEntities);
        // Vouchers that were partly loaded and whose period changed get their entry period fields
        // re-initialised. The same list is later passed to getPresetParam, so their cash-flow ids
        // come from the bulk query.
        Set<DynamicObject> partlyLoadVouchers = VoucherEntryRedundantService
                .filterPartlyLoadVouchers(Arrays.asList(e.getDataEntities()));
        List<DynamicObject> partLoadAndPeriodVouchers = partlyLoadVouchers.stream()
                .filter(VoucherEntryRedundantService.isChangedPeriod).collect(Collectors.toList());
        if (!partLoadAndPeriodVouchers.isEmpty()) {
            LOG.info("voucher_partly_load_with_period_change id: {}, reinit entry period field.",
                    partLoadAndPeriodVouchers.stream().map(x -> x.getLong("id")).collect(Collectors.toList()));
            VoucherEntryRedundantService.checkAndUpdateVoucherRedundantInfo(partLoadAndPeriodVouchers.toArray(new DynamicObject[0]));
        }
        // 保存时异体关联单据键
        ImrVoucherUtil.insertIsomerismRelation(this.getOption(), e.getDataEntities());

        // 将凭证拆分为流量预置和非预置两组
        List<DynamicObject> presetList = new ArrayList<>(dataEntities.length);
        List<DynamicObject> otherList = new ArrayList<>(dataEntities.length);

        // Fetched once for the whole batch rather than once per voucher.
        Set<VoucherPresetFilterParam> excludedDimensions = VoucherCashFlowPresetFilterHelper.getExcludedDimensionsForSave();
        // 流量预置逻辑: 保存操作不考虑凭证的状态
        for (DynamicObject v : e.getDataEntities()) {
            // Vouchers with sourcetype "1" go into neither list, so they get neither the temp
            // cash-flow index update nor presetting.
            if (!"1".equals(v.getString("sourcetype"))) {
                String mainstatus = v.getString("mainstatus");
                String suppstatus = v.getString("suppstatus");
                long orgId = v.getLong("org.id");
                String sourceType = v.getString("sourcetype");
                String sourceBillType = v.getString("sourcebilltype");
                VoucherPresetFilterParam param = new VoucherPresetFilterParam(sourceType, sourceBillType);
                // 主、辅现金流量状态均不可指定
                if ((!CashflowStatus.isCashFlowSpecifiable(mainstatus)
                                && !CashflowStatus.isCashFlowSpecifiable(suppstatus))
                        // 本位币设置线程中不预置
                        || CashflowLocalSetUtil.isLocalSetThread(orgId, v.getDate("bookeddate"))
                        // 不符合首次流量预置期间的凭证不预置
                        || !CashFlowItemHelper.permitDesignCashflowByPeriod(
                                v.getDynamicObject("book").getLong(GLField.id_("cashinitperiod")), v.getLong(GLField.id_("period")))
                        // 是否有业务定义过滤
                        || VoucherCashFlowPresetFilterHelper.isExcluded(excludedDimensions, param)) {
                    // A voucher falls here if any one test holds: neither status allows a
                    // cash-flow item, the local-currency setup is running for its org and date,
                    // its period is not permitted against the book's cash-flow start period, or
                    // its source type and bill type are excluded.
                    otherList.add(v);
                } else {
                    presetList.add(v);
                }
            }
        }
        // 非预置凭证更新临时凭证现金流量索引
        Lists.partition(otherList, 1000).forEach(vouchers -> {
            VoucherPresetParm vpucherPresetParam = getPresetParam(vouchers, partLoadAndPeriodVouchers);
            TempVoucherCFService.updateOrInsert(vpucherPresetParam.getVoucherIds(), vpucherPresetParam.getvId2orgId(),
                    vpucherPresetParam.getVoucher2Cashflow());
        });

        if (CollectionUtils.isNotEmpty(presetList)) {
            // 流量预置
            Lists.partition(presetList, 1000).forEach(vouchers -> {
                VoucherPresetParm vpucherPresetParam = getPresetParam(vouchers, partLoadAndPeriodVouchers);
                if (DebugTrace.enable()) {
                    LOG.info("begin to execute DtxVoucherSavePresetService on {}", vpucherPresetParam);
                }
                CashFlowPresetService.batchPreset(vpucherPresetParam);
            });
        }
        // Written after presetting, so the closing log follows every change made in this
        // transaction.
        VoucherCountHelper.createChangeLog(e.getDataEntities(), "save", false);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The integration and close-period checks are added only in multi-tenant mode.
        if (MulTenantUtil.isOpenMulTenant()) {
            e.addValidator(new VoucherIntegrationValidator());
            e.addValidator(new VoucherClosePeriodValidator());
        }
        e.addValidator(new VoucherSaveNumberValidator());
        e.addValidator(new VoucherSaveValidator(this.idAndNo));
        e.addValidator(new MechanismVFieldControlValidator());
        e.addValidator(new VoucherBizDateInitializer());
        e.addValidator(new DapReverseVoucherValidator());
        // The reference is kept so onReturnOperation can release the lock in its finally block.
        e.addValidator(this.lockValidator = new VoucherLockValidator());
        e.addValidator(new VoucherShardingValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // 变更监听事件触发（新增后触发）
        CDCServiceGLIntegrator.raiseEvent(CDCRecOperationTypeEnum.New, e.getDataEntities());
    }

    /**
     * Builds the batch's id set, the voucher-to-org map and the voucher-to-cash-flow-item map.
     * Item ids are read from loaded entries when possible; otherwise they are collected into
     * partLoadVoucherIds and fetched in one getNewCfIds call at the end.
     */
    private VoucherPresetParm getPresetParam(List<DynamicObject> entities,
            List<DynamicObject> partLoadAndPeriodVouchers) {
        Set<Long> voucherIds = new HashSet<>(entities.size());
        Map<Long, Long> vId2orgId = new HashMap<>(8);
        // key vid
        Map<Long, Set<Long>> voucher2Cashflow = new HashMap<>(entities.size());

        // Starts from the partly-loaded, period-changed vouchers; vouchers without entries are
        // added to it in the loop.
        Set<Long> partLoadVoucherIds = partLoadAndPeriodVouchers.stream()
                .map(x -> x.getLong("id"))
                .collect(Collectors.toSet());
        for (DynamicObject vchDyn : entities) {
            long vid = vchDyn.getLong("id");
            voucherIds.add(vid);
            vId2orgId.put(vid, vchDyn.getLong("org.id"));
            // 部分加载的凭证稍后批量查询
            if (partLoadVoucherIds.contains(vid)) {
                // These vouchers get no entry in voucher2Cashflow here; their ids come only from
                // the bulk query.
                continue;
            }
            Set<Long> newCfIds = null;
            // 有entries. 表明是全量数据
            if (vchDyn.containsProperty("entries")) {
                newCfIds = new HashSet<>(16);
                for (DynamicObject entry : vchDyn.getDynamicObjectCollection("entries")) {
                    long maincf = entry.getLong("maincfitem_id");
                    long suppcf = entry.getLong("suppcfitem_id");
                    // A zero id means no item, so it is skipped. For example, entries (101, 0) and
                    // (101, 205) give {101, 205}; the set removes the repeated 101.
                    if (maincf != 0) {
                        newCfIds.add(maincf);
                    }
                    if (suppcf != 0) {
                        newCfIds.add(suppcf);
                    }
                }
            } else {
                // 未加载分录, 记录下来批量查询
                partLoadVoucherIds.add(vchDyn.getLong("id"));
            }
            // For a voucher without entries this puts null. The putAll below replaces it if
            // getNewCfIds returns that id.
            voucher2Cashflow.put(vid, newCfIds);
        }
        if (!partLoadVoucherIds.isEmpty()) {
            voucher2Cashflow.putAll(AbstractVoucherServicePlugIn.getNewCfIds(partLoadVoucherIds));
        }
        return new VoucherPresetParm(voucherIds, vId2orgId, voucher2Cashflow);
    }

    /**
     * Loads only the listed fields of the failed vouchers, puts each one's recorded number back
     * into billno, and hands the number to the code rule service to recycle under the voucher's
     * org.
     */
    private void reyVoucherBillNo(Set<Object> failedVids, Map<Long, String> idAndNo) {
        String selectField = "id,bizdate,bookeddate,billno,org,period,sourcetype,vouchertype,billstatus,sourcebill";
        DynamicObject[] dyns = BusinessDataServiceHelper.load("gl_voucher", selectField,
                new QFilter("id", "in", failedVids).toArray());
        for (DynamicObject dyn : dyns) {
            String billNo = idAndNo.get(dyn.getLong("id"));
            // Sets billno before recycling, so the object passed to recycleNumber carries the
            // number being returned.
            dyn.set("billno", billNo);
            // 回收单据编码
            CodeRuleServiceHelper.recycleNumber("gl_voucher", dyn, dyn.getString("org_id"), billNo);
        }
    }
}
