/*
 * Ends reciprocal-account initialization for each selected account in one org and book type. The
 * entry point takes a per-book lock. Each entity is then checked: its end period must fall inside
 * the account's version interval, and earlier data is cleared when no init-state row exists.
 * Reciprocal records are then rebuilt and saved through ReciprocalInitUtils, a recalculation is
 * scheduled, and the gl_reci_init_state row is written. A shared distributed cache tracks the
 * account masters in progress and, optionally, a finished count. Per-entity failures become error
 * infos, and onReturnOperation strips those entities from the success list.
 */
package kd.fi.gl.opplugin.reci;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAccountReciVersionService;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.vo.AccCheckAccountInfo;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.service.reciprocal.UnAcccurrentUpdateUtil;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.opplugin.ReciprocalMulTenantInitValidator;
import kd.fi.gl.reciprocal.ReciprocalInitUtils;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.MulTenantUtil;

/**
 * 往来核算结束初始化业务操作
 */
public class ReciprocalEndInitOp extends AbstractOperationServicePlugIn {

    /**
     * Holds a JSON map of account master id to end period id under the book key, plus an optional
     * finished counter under a caller-supplied key.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.reciEndInit);
    private static final Log logger = LogFactory.getLog(ReciprocalEndInitOp.class);
    /**
     * Resolved once per class load and shared by all instances; it supplies the version intervals
     * that bound the end period.
     */
    private static IAccountReciVersionService reciVersionService = (IAccountReciVersionService) BDGLServiceFactory.getService(IAccountReciVersionService.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // ReciprocalEndInitValidator always runs; the multi-tenant validator is added only when
        // multi-tenancy is on.
        super.onAddValidators(e);
        e.addValidator(new ReciprocalEndInitValidator());
        if (MulTenantUtil.isOpenMulTenant()) {
            e.addValidator(new ReciprocalMulTenantInitValidator());
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Org and book type come from operation variables, not from the entities, so the whole
        // batch is treated as one book; a missing or non-numeric value makes parseLong throw
        // before any lock is taken.
        long orgId = Long.parseLong(this.getOption().getVariableValue("org"));
        long bookTypeId = Long.parseLong(this.getOption().getVariableValue("bookstype"));
        AccountBookInfo accountBookInfo = new AccountBookInfo(orgId, bookTypeId);
        // handleEndInit runs only if the lock for this org, book type and end-init key is
        // obtained; otherwise the failure is logged and a business error is raised, so no entity
        // is processed.
        if (!Lock.tryLock(orgId, bookTypeId, LockKey.CurrentAcctEndInit, () -> {
            handleEndInit(accountBookInfo, dataEntities);
        })) {
            logger.info("ReciprocalEndInitOp_tryLock_failure_orgId:{},bookYypeId:{}", orgId, bookTypeId);
            throw new KDBizException(ResManager.loadKDString("当前账簿正在进行结束初始化，请稍后再试。", "ReciprocalEndInitOp_2",
                    "fi-gl-opplugin", new Object[0]));
        }
    }

    /**
     * Each entity runs in its own try block, so an exception marks only that entity as failed and
     * the loop continues; failures are reported after the loop.
     */
    public void handleEndInit(AccountBookInfo accountBookInfo, DynamicObject[] dataEntities) {
        Long orgId = accountBookInfo.getOrgId();
        Long bookType = accountBookInfo.getBookTypeId();
        Long acctTable = accountBookInfo.getAccountTableId();
        // 查询条件
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter bookTypeFilter = new QFilter("booktype", "=", bookType);
        final String logPrefix = "handleEndInit";
        List<DynamicObject> failDyns = new ArrayList<>(8);
        String orgBookTypeKey = ReciprocalUtils.getAccountBookKey(orgId, bookType, acctTable);
        for (DynamicObject entity : dataEntities) {
            try {
                // 获取科目及科目主档 id 信息
                DynamicObject account = entity.getDynamicObject("account");
                Long accountId = account.getLong("id");
                Long acctMstId = account.getLong("masterid");
                Long endInitPeriodId = entity.getLong(GLField.id("period"));

                // 缓存正在结束初始化的科目主档Id及结束期间
                String acctMstIdStr = String.valueOf(acctMstId);
                // Read-modify-write of the in-progress map: existing JSON is loaded, this master
                // id is added, and the whole map is written back, keeping other accounts' entries.
                String cacheValue = cache.get(orgBookTypeKey);
                Map<String, Long> acctMstIdMap;
                if (Objects.isNull(cacheValue)) {
                    acctMstIdMap = new HashMap<>(10);
                } else {
                    acctMstIdMap = SerializationUtils.fromJsonString(cacheValue, Map.class);
                }
                acctMstIdMap.put(acctMstIdStr, endInitPeriodId);
                cache.put(orgBookTypeKey, SerializationUtils.toJsonString(acctMstIdMap));
                DynamicObject period = PeriodUtil.getPeriod(endInitPeriodId, "id,enddate,begindate");
                Date endInitPeriodStartDate = period.getDate("enddate");
                // 结束期间的结束日期需在该版本生效区间内

                Set<AccCheckAccountInfo> accCheckAccountInfos = reciVersionService.queryCurrOrgAccCheckInfoById(orgId, accountId);
                // Takes the first version info whose account ids contain this account; if none
                // does, get() throws, and the catch below fails this entity.
                Optional<AccCheckAccountInfo> first = accCheckAccountInfos.stream().filter(x -> x.getAccountIds().contains(accountId)).findFirst();
                AccCheckAccountInfo accCheckAccountInfo = first.get();
                Date versionStartDate = accCheckAccountInfo.getDateInterval().item1;
                Date versionEdnDate = accCheckAccountInfo.getDateInterval().item2;
                // The check is half-open: the period end date must be on or after the version
                // start and strictly before the version end. For a version from day 10 to day 20,
                // days 10 and 19 pass, while days 9 and 20 raise a business error for this entity.
                if ((endInitPeriodStartDate.compareTo(versionStartDate) < 0) || (endInitPeriodStartDate.compareTo(versionEdnDate) >= 0)) {
                    String accountNumber = account.getString("number");
                    throw new KDBizException(String.format(ResManager.loadKDString("科目编码：%s的版本信息与结束期间不符。", "ReciprocalEndInitOp_1",
                            "fi-gl-opplugin", new Object[0]), accountNumber));
                }

                // 收集关联的所有科目id
                List<Long> reciVersionAccountIds = new ArrayList<>(8);
                // The state lookup uses the account ids of every returned version, so a state row
                // saved under any related account is found.
                for(AccCheckAccountInfo accountInfo: accCheckAccountInfos){
                    reciVersionAccountIds.addAll(accountInfo.getAccountIds());
                }
                QFilter accountFilter = new QFilter("account", "in", reciVersionAccountIds);
                DynamicObject reciprocalInitState = BusinessDataServiceHelper.loadSingle("gl_reci_init_state",
                        "id,endinitperiod, isendinit, modifier, modifydate",
                        new QFilter[] {orgFilter, bookTypeFilter, accountFilter});
                // Null means the account has no state row yet, and only then are existing records
                // before the end period deleted.
                if (reciprocalInitState == null) {
                    long startPeriodId = 0L;
                    // If the version starts at the general init begin date, startPeriodId stays 0.
                    // Otherwise it is the period containing the version start in the book's period
                    // type, or 0 if no period is found.
                    if (versionStartDate.compareTo(AccountVersionUtil.getInitBeginDate()) != 0) {
                        // 非初始化期间 计算最近启用期间
                        long periodTypeId = accountBookInfo.getPeriodTypeId();
                        DynamicObject startPeridDyn = PeriodUtil.getPeriodByDate(versionStartDate, periodTypeId, true);
                        if (startPeridDyn != null) {
                            startPeriodId = startPeridDyn.getLong("id");
                        }
                    }

                    ReciprocalUtils.delAcccBeforePeroid(orgId, bookType, account.getLong("masterid"), startPeriodId, endInitPeriodId);
                }


                // 对构建的各类往来数据进行组装
                // 总账实收实付
                long tick = System.currentTimeMillis();
                // The order is fixed: add-new records for the end period, update the prior
                // period's accumulated values, then batch save. The last two receive the state
                // row, which is null on a first end initialization.
                ReciprocalInitUtils.handleRecordAddNewByInit(accountBookInfo, orgFilter, bookTypeFilter, account, acctTable, period);
                logger.info("{} handleRecordAddNewByInit cost:{}ms", logPrefix, System.currentTimeMillis() - tick);
                // 总账实收实付初始化之前一期的累计值
                tick = System.currentTimeMillis();
                ReciprocalInitUtils.handleRecordUpdateByInit(accountBookInfo, account, reciprocalInitState, period);
                logger.info("{} handleRecordUpdateByInit cost:{}ms", logPrefix, System.currentTimeMillis() - tick);
                // 批量保存往来流水数据
                tick = System.currentTimeMillis();
                ReciprocalInitUtils.batchSaveReciprocalRecordsEndInitNew(accountBookInfo, endInitPeriodId, accCheckAccountInfo, reciprocalInitState);
                logger.info("{} batchSaveReciprocalRecordsEndInitNew cost:{}ms", logPrefix, System.currentTimeMillis() - tick);


                // 重算调整往来数据
                tick = System.currentTimeMillis();
                // Scheduled asynchronously, so the recalculation may still be running when the
                // state row is saved.
                UnAcccurrentUpdateUtil.asyncReCalUnAcccurrent(orgId, bookType, acctTable, acctMstId);
                logger.info("endreciprocalinit ReciprocalUtils.reCalUnAcccurrent cost:{}ms",
                        System.currentTimeMillis() - tick);

                // 数据信息处理
                if (reciprocalInitState == null) {
                    // 往来状态不存在时新建
                    reciprocalInitState = BusinessDataServiceHelper.newDynamicObject("gl_reci_init_state");
                    // A new row gets the book and account identity; an existing row keeps its own
                    // and only the fields below change.
                    reciprocalInitState.set("org", orgId);
                    reciprocalInitState.set("booktype", bookType);
                    reciprocalInitState.set("accounttable", acctTable);
                    reciprocalInitState.set("account", accountId);
                }
                // 标记初始化状态
                reciprocalInitState.set("endinitperiod", endInitPeriodId);
                // Records the end period, sets the flag, and stamps the current user and server
                // time before saving the single row.
                reciprocalInitState.set("isendinit", true);
                reciprocalInitState.set("modifier_id", RequestContext.get().getCurrUserId());
                reciprocalInitState.set("modifydate", TimeServiceHelper.now());
                SaveServiceHelper.save(new DynamicObject[] {reciprocalInitState});

                // 从缓存中移除已完成结束初始化的科目主档
                String chValue = cache.get(orgBookTypeKey);
                // Reloads the map from the cache instead of reusing the local copy, so entries
                // written meanwhile are kept. If the entry has vanished, the local map from
                // earlier in this iteration is written back without this account.
                if (Objects.nonNull(chValue)) {
                    acctMstIdMap = SerializationUtils.fromJsonString(chValue, Map.class);
                }
                acctMstIdMap.remove(acctMstIdStr);
                cache.put(orgBookTypeKey, SerializationUtils.toJsonString(acctMstIdMap));

            } catch (Exception e) {
                // Catch exceptions and skip
                logger.error(logPrefix + " producer: ABORT on error:" + e.getMessage(), e);
                // On an exception the removal step is skipped, so this master id stays in the
                // cached map.
                failDyns.add(entity);
            } finally {
                // Runs in finally, so the counter advances once per entity, success or failure. An
                // absent counter becomes "1" and "4" becomes "5"; the read and the write are
                // separate cache calls.
                if (this.operateOption.containsVariable("finishedCountKey")) {
                    String finishedCountKey = cache.get(this.operateOption.getVariableValue("finishedCountKey"));
                    if (Objects.isNull(finishedCountKey)) {
                        finishedCountKey = "1";
                    } else {
                        finishedCountKey = String.valueOf(Long.parseLong(finishedCountKey) + 1);
                    }
                    cache.put(this.operateOption.getVariableValue("finishedCountKey"), finishedCountKey);
                }
            }
        }
        // Each failed entity yields one error info keyed by its primary key and showing its
        // account number. The level is set to Error after construction with FatalError.
        for(DynamicObject failDyn: failDyns){
            OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.FatalError, failDyn.getPkValue());
            errorInfo
                .setMessage(String
                    .format(ResManager.loadKDString("%1$s：科目初始化失败。", "ReciprocalEndInitOp_0", "fi-gl-opplugin", new Object[0]),
                        failDyn.getString("account.number")));
            errorInfo.setLevel(ErrorLevel.Error);
            // The title is the operation's display name for the current language, taken from the
            // operation metadata.
            Map<String, String> name = (Map<String, String>) operateMeta.get("name");
            errorInfo.setTitle(name.get(Lang.get().name()));
            // 追加错误提示信息
            this.getOperationResult().setSuccess(false);
            // Any single failure marks the whole operation unsuccessful.
            this.getOperationResult().addErrorInfo(errorInfo);
        }

    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        List<OperateErrorInfo> errorInfos = e.getOperationResult().getAllErrorInfo();
        if (!errorInfos.isEmpty()) {
            for (OperateErrorInfo operateErrorInfo : errorInfos) {
                // Every entity with an error info, from this plugin or from validation, is removed
                // from the success ids.
                e.getOperationResult().getSuccessPkIds().remove(operateErrorInfo.getPkValue());
            }
        }
    }


}
