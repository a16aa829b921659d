/*
 * Ends balance initialization for the books in the operation and, when multi-tenant mode is on,
 * first syncs each book's initial balances to the sub-tenant mapped to the book's organization. In
 * the pre-transaction step, the main tenant pushes the book's gl_initbalance rows through a
 * cross-tenant conversion rule and then calls the sub-tenant's close-init API. Any book whose sync
 * fails gets an error, has its sub-tenant data deleted, and is removed from the operation. The
 * overridden CloseInitOp hooks then read the initial rows, map common assist values to master ids,
 * build balances in parallel batches, roll up summary accounts, mark the book ended and purge
 * soft-deleted initial rows.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkDownNode;
import kd.bos.entity.ctbotp.runtime.CtConvertOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.service.CtBillLkServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.ctsy.CtsyApiDispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.fi.bd.consts.MCT;
import kd.fi.gl.balcal.log.DataChangeLog;
import kd.fi.gl.closeinit.AcctSumBatchInitInfo;
import kd.fi.gl.closeinit.BatchInitInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.opplugin.closeinit.AcctBalanceUpdate;
import kd.fi.gl.opplugin.closeinit.BalanceUpdate;
import kd.fi.gl.opplugin.closeinit.UpdateBalThread;
import kd.fi.gl.schedule.metrics.GLBizMetricsServiceHelper;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MulTenantUtil;
import kd.sdk.fi.gl.extpoint.bal.BalKey;

/**
 * 科目余额表 结束初始化。
 **/
public class CloseInitBalanceOp extends CloseInitOp
{
    private static final Log logger = LogFactory.getLog(kd.fi.gl.opplugin.CloseInitBalanceOp.class);
    /**
     * Relative API paths called on the sub-tenant: URL asks it to end initialization, DELETE
     * removes its initial balance data for an org and book type.
     */
    private static final String URL = "/v2/gl/closeinit";
    private static final String DELETE = "/v2/gl/gl_initbalance/deleteByOB";
    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e)
    {
        // The start time is taken before the span opens, and the metric is recorded in finally, so
        // the duration covers the whole parent transaction and is logged even when it throws.
        final long start = System.currentTimeMillis();
        try (TraceSpan tracespan = Tracer.create("CloseInitBalance", "beginOperationTransaction"))
        {
            super.beginOperationTransaction(e);
        }
        finally
        {
            GLBizMetricsServiceHelper.recordOperationMetrics("gl_initbalance_close_init", start, e.getDataEntities().length);
        }
    }

    /**
     * Makes these book fields load with the entities; bookstype and startperiod are read by
     * getInitData and doUpdate, and isendinit is written by saveInitFlag.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e)
    {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bookstype");
        fieldKeys.add("basecurrency");
        fieldKeys.add("startperiod");
        fieldKeys.add("isendinit");
        fieldKeys.add("enable");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        // The parent step runs first; the multi-tenant sync below only happens when that mode is
        // on, otherwise the entity list is left as it is.
        super.beforeExecuteOperationTransaction(args);
        if (MulTenantUtil.isOpenMulTenant()) {
            // Without a license the whole operation is cancelled and no book is synced or closed.
            if (!MulTenantUtil.hasLicense()) {
                //没有许可不允许使用
                args.setCancel(true);
                args.setCancelMessage(ResManager.loadKDString("没有许可，不允许使用该功能。", "MulTenantLicenseValidator_0", "fi-gl-opplugin"));
                return;
            }
            // Collects the ids of books whose push or remote close failed, so they can be filtered
            // out before the transaction.
            Set<Long> errIds = new HashSet<>();
            for (DynamicObject book: args.getDataEntities()) {
                long orgId = book.getLong(GLField.id_("org"));
                long bookTypeId = book.getLong(GLField.id_("bookstype"));
                // Only the main tenant pushes; on a sub-tenant the loop records nothing and every
                // book is kept.
                if (MulTenantUtil.isMainTenant()) {
                    CtsyTenant tenant = MulTenantUtil.getCtsyTenant(orgId);
                    try {
                        // A null tenant means the org has no mapped sub-tenant, so the book goes
                        // on to close locally without any sync.
                        if (tenant != null) {
                            String push = pushBill(orgId,bookTypeId,tenant);
                            logger.info("pushBill finished.");
                            // An empty result means the push succeeded or there was nothing to
                            // push; only then is the sub-tenant asked to end its own
                            // initialization.
                            if (StringUtils.isBlank(push)) {
                                //推送成功，表示子公司已成功录入初始化数据，可以正常关账执行下去。此时给子公司发送关闭初始化接口。
                                String message =  closeBizSys(tenant, book.getString("org.number"),
                                        book.getString("bookstype.number"));
                                // If the remote close fails, the book is flagged as an error and
                                // excluded, and the data already pushed for this org and book type
                                // is deleted on the sub-tenant.
                                if (StringUtils.isNotEmpty(message)) {
                                    String errInfo = String.format(
                                            ResManager.loadKDString("同步子租户初始化数据失败：%1$s",
                                                    "CloseInitBalanceValidator_8",
                                                    "fi-gl-opplugin"),
                                            message);
                                    OperationResult operationResult = this.getOperationResult();
                                    OperateErrorInfo errorInfo = new OperateErrorInfo("common",
                                            ErrorLevel.Error,
                                            book.getLong("id"));
                                    errorInfo.setMessage(errInfo);
                                    operationResult.addErrorInfo(errorInfo);
                                    errIds.add(book.getLong("id"));
                                    //子租户关闭初始化失败，删除子租户的初始化数据
                                    delInitData(book, tenant);
                                }
                            } else {
                                // If the push itself fails, the returned message is reported and
                                // the book is excluded in the same way, including the remote
                                // delete.
                                String errInfo = String.format(
                                        ResManager.loadKDString("同步子租户初始化数据失败：%1$s",
                                                "CloseInitBalanceValidator_8",
                                                "fi-gl-opplugin"),
                                        push);
                                OperationResult operationResult = this.getOperationResult();
                                OperateErrorInfo errorInfo = new OperateErrorInfo("common", ErrorLevel.Error,
                                        book.getLong("id"));
                                errorInfo.setMessage(errInfo);
                                operationResult.addErrorInfo(errorInfo);
                                errIds.add(book.getLong("id"));
                                delInitData(book, tenant);
                            }
                        }
                    } catch (Exception exp) {
                        // Any exception from the push or the remote calls gets a generic error
                        // message, and the book is excluded and cleaned up on the sub-tenant like
                        // the failure cases above.
                        logger.error("initbalance info push to subtenant failed：{}", exp.getMessage());
                        logger.error(exp);
                        OperationResult operationResult = this.getOperationResult();
                        OperateErrorInfo errorInfo = new OperateErrorInfo("common", ErrorLevel.Error, book.getLong("id"));
                        errorInfo.setMessage(
                                ResManager.loadKDString(
                                        "同步子租户初始化数据失败。",
                                        "CloseInitBalanceValidator_9", "fi-gl-opplugin"));
                        operationResult.addErrorInfo(errorInfo);
                        errIds.add(book.getLong("id"));
                        delInitData(book, tenant);
                    }
                }
            }
            // 内容校验失败的去掉
            List<DynamicObject> succObj = Arrays.stream(args.getDataEntities())
                    .filter(x -> !errIds.contains(x.getLong("id"))).collect(Collectors.toList());
            // Replaces the operation's entities, so the transaction only handles books that
            // synced; when nothing failed, the same books are kept.
            args.setDataEntities(succObj.toArray(new DynamicObject[0]));
        }
    }

    private void delInitData(DynamicObject book, CtsyTenant tenant) {
        // The sub-tenant finds the rows by org number and book type number, wrapped under "data";
        // the response is only logged, and a failed delete is never reported to the user.
        Map<String, Object> body = new HashMap<>();
        Map<String, Object> param = new HashMap<>();
        param.put("org_number", book.getString("org.number"));
        param.put("booktype_number", book.getString("bookstype.number"));
        body.put("data", param);
        Object post = CtsyApiDispatchServiceHelper.invokeWebApi(
                tenant.getTenantId(),
                String.valueOf(tenant.getAccountId()),
                DELETE,
                body);
        logger.info("delete subtenant initbalance info。{}", post);
    }

    /**
     * 切换租户下推单据
     * @param orgId 组织ID
     * @param booktypeId 账簿类型ID
     * @param tenant 要下推的子租户
     * @return 失败信息，成功时为空串
     */
    private String pushBill(long orgId,long booktypeId,CtsyTenant tenant) {
        //根据组织ID和账簿类型获取单据。
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", orgId),
                new QFilter("booktype", "=", booktypeId)};
        // Reads every initial balance row for the org and book type, including rows flagged
        // isdeleted, so that deletions can be passed on as well.
        List<Long> srcBill = new ArrayList<>();
        Set<Long> delIds = new HashSet<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("CloseInitBalanceValidator.pushbill",
                "gl_initbalance", "id,isdeleted", filters, null)) {
            for (Row row : dataSet) {
                srcBill.add(row.getLong("id"));
                if (row.getBoolean("isdeleted")) {
                    delIds.add(row.getLong("id"));
                }
            }
        }
        // No initial rows means nothing to sync, and the caller treats the empty string as
        // success.
        if (srcBill.isEmpty()) {
            return "";
        }
        // Soft-deleted rows with no downstream gl_initbalance link were never pushed, so they are
        // dropped; rows deleted after being pushed stay in the list. For example, ids 1, 2 and 3
        // with 2 and 3 deleted and only 3 linked leaves 1 and 3 to push.
        if (!delIds.isEmpty()) {
            Map<Long, Long> subInitBalance = getSubInitBalance(delIds);
            Set<Long> delNotPushIds = new HashSet<>();
            for (Long delId : delIds) {
                if (!subInitBalance.containsKey(delId)) {
                    delNotPushIds.add(delId);
                }
            }
            srcBill.removeAll(delNotPushIds);
        }
        // If every row was an unpushed deletion, the list is now empty and this also counts as
        // success.
        if (srcBill.isEmpty()) {
            return "";
        }
        RequestContext context= RequestContext.get();
        //获取组织间下推规则对象
        List<CtConvertRuleElement> ruleElements = MulTenantUtil.loadCtConvertRules(context.getTenantId(), context.getAccountId(),
                "gl_initbalance", tenant, "gl_initbalance");
        if (ruleElements.isEmpty()) {
            // A missing rule is returned as a failure message, so the book is excluded and cleaned
            // up by the caller.
            return ResManager.loadKDString("找不到科目余额初始化下推的botp规则。",
                    "CloseInitBalanceValidator_10",
                    "fi-gl-opplugin");
        }
        //下推单据
        CtConvertOperationResult result = MulTenantUtil.push(tenant.getTenantId(), tenant.getAccountId().toString(),
                "gl_initbalance", "gl_initbalance", ruleElements.get(0).getId(), srcBill);
        if (!result.isSuccess()) {
            // The success count is derived from the list size; for example, 10 rows pushed with 3
            // fail ids reports 7 succeeded and 3 failed.
            Map<Long, String> failIds = result.getReporter().getFailIds();
            int failSize = failIds.size();
            return String.format(ResManager.loadKDString("同步成功%1$s条，同步失败%2$s条，请检查同步日志并重试。",
                        "CloseInitBalanceValidator_11",
                        "fi-gl-opplugin"),
                    srcBill.size()-failSize,
                    failSize);
        }
        return "";
    }

    /**
     * Maps each given source id to the bill id of its gl_initbalance target, using the main
     * tenant's link records. Ids with no such link are absent from the result, and when a source
     * has several such targets the last one read wins.
     */
    public static Map<Long, Long> getSubInitBalance(Set<Long> srcBillIdList) {
        Map<Long, Long>  subInitBalance = new HashMap<>();
        CtsyTenant mainTenant = MulTenantUtil.getMainTenant();
        Map<Long, CtBFRowLinkDownNode> downVoucherNodes = CtBillLkServiceHelper.loadBillLinkDownNodes(
                mainTenant.getTenantId(),
                String.valueOf(mainTenant.getAccountId()),
                "gl_initbalance",
                srcBillIdList.toArray(new Long[0]),
                true);
        for (Map.Entry<Long, CtBFRowLinkDownNode> entry : downVoucherNodes.entrySet()) {
            CtBFRowLinkDownNode value = entry.getValue();
            Map<CtBFRowId, CtBFRowLinkDownNode> tNodes = value.getTNodes();
            if (!tNodes.isEmpty()) {
                Set<CtBFRowId> ctBFRowIds = tNodes.keySet();
                for (CtBFRowId tRow : ctBFRowIds) {
                    if("gl_initbalance".equals(tRow.getMainEntityKey())){
                        subInitBalance.put(entry.getKey(),tRow.getBillId());
                    }

                }
            }
        }
        return subInitBalance;
    }

    /**
     * Asks the sub-tenant to end initialization for a single org number and book type, and returns
     * an empty string on success or the remote message on failure.
     */
    private String closeBizSys(CtsyTenant tenant, String orgNumber, String bookTypeNum) {
        Map<String, Object> body = new HashMap<>();
        body.put("orgNumList",Collections.singletonList(orgNumber));
        body.put("bookTypeNum",bookTypeNum);
        Map<String, Object> result = (Map<String, Object>) CtsyApiDispatchServiceHelper.invokeWebApi(tenant.getTenantId(),
                String.valueOf(tenant.getAccountId()),
                URL,
                body, true);
        logger.info("initbalance info closeBizSys failed：{}", result);
        // The status is compared as the string "true", not as a Boolean.
        if (result.get("status").equals("true")) {
            return "";
        }
        // A reply saying initialization has already ended counts as success, so the operation can
        // be repeated after the sub-tenant has closed.
        if (String.valueOf(result.get("message")).contains(ResManager.loadKDString("已结束初始化，不能重复执行。",
                "CloseInitBalanceValidator_12",
                "fi-gl-opplugin"))) {
            return "";
        }
        return (String) result.get("message");
    }

    /**
     * Returns false and leaves all lists untouched; balances for this form are built in batches by
     * doUpdate instead.
     */
    @Override
    protected boolean setBalanceUpdParam(DynamicObject book, Row initBal, MainEntityType balType,
        List<DynamicObject> objList, List<Object> rmvList, List<BalKey> delDemension, Map<String, DataChangeLog> logMap){
        return false;
    }

    @Override
    protected void saveInitFlag(DynamicObject book) {
        // The flag is saved before the purge below, written directly through BusinessDataWriter
        // rather than through a save operation.
        book.set("isendinit", "1");
        BusinessDataWriter.save(book.getDataEntityType(), new Object[]{book});
        deleteInitBalance(book);
    }

    /**
     * Removes the book's initial balance rows flagged isdeleted through the standard delete
     * operation; nothing is called when there are none, and the operation result is not checked.
     */
    private void deleteInitBalance(DynamicObject book) {
        QFilter orgF = new QFilter("org", "=", book.getLong(GLField.id_("org")));
        QFilter bookTypeF = new QFilter("booktype", "=", book.getLong(GLField.id_("bookstype")));
        QFilter deleteF = new QFilter("isdeleted", "=", "1");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_initbalance",
                "id", new QFilter[] {orgF, bookTypeF, deleteF}, null)) {
            List<Long> idLst = new ArrayList<>(8);
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                idLst.add(next.getLong("id"));
            }
            if (idLst.size() > 0) {
                OperationServiceHelper.executeOperate("delete", "gl_initbalance", idLst.toArray(), OperateOption.create());
            }
        }
    }

    /**
     * Returns null because per-row balance creation is not used here; doUpdate builds balances
     * through the batch objects.
     */
    @Override
    protected DynamicObject newBalance(Row initBalance, DynamicObject book, long endPeriodId) {
        return null;
    }

    @Override
    protected AbstractValidator getCloseInitValidator() {
        return new CloseInitBalanceValidator();
    }

    @Override
    protected DataSet getInitData(DynamicObject book) {
        QFilter orgF = new QFilter("org", "=", book.getLong(GLField.id_("org")));
        QFilter bookTypeF = new QFilter("booktype", "=", book.getLong(GLField.id_("bookstype")));
        String sel = String.join(",",
                "org", "booktype", "accounttable", "account.masterid account", "assgrp", "currency",
                "measureunit", "begindebitqty", "begindebitfor", "begindebitlocal",
                "begincreditqty", "begincreditfor", "begincreditlocal", "yeardebitqty",
                "yeardebitfor", "yeardebitlocal", "yearcreditqty", "yearcreditfor", "yearcreditlocal");
        // Appends the common assist fields and the per-local-currency amount fields;
        // getMulLocalField starts each of its parts with a comma.
        sel = sel + getComfield() + getMulLocalField();
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_initbalance", sel, new QFilter[]{orgF, bookTypeF}, null);
        Map<Integer, Set<Long>> map = new HashMap<>();
        int assistSize = commonAssists.size();
        // 有主数据的辅助维度
        Set<Integer> hasMid = new HashSet<>(2);
        // Assist positions are 1-based, so position i matches column comassist{i} and
        // commonAssists.get(i-1).
        for (int i = 1; i <= assistSize; i++) {
            if (CommonAssistUtil.hasMasteridProp(commonAssists.get(i-1).valueSource)) {
                hasMid.add(i);
            }
        }
        if (!hasMid.isEmpty()) {
            // Iterates over a copy, so the original ds is still unread when it is joined below.
            for (Row row : ds.copy()) {
                for (int i : hasMid) {
                    Set<Long> ids = map.computeIfAbsent(i, x -> new HashSet<>());
                    ids.add(row.getLong("comassist" + i));
                }
            }
            for (int i : hasMid) {
                String comField = "comassist" + i;
                DataSet comds = QueryServiceHelper.queryDataSet("AbstractCalculator.reCalculate", commonAssists.get(i-1).valueSource,
                        "id " + comField + ",masterid",
                        new QFilter[]{new QFilter("id", "in", map.get(i))}, null);
                List<String> fields = GLUtil.getDataSetCols(ds);
                int finalI = i;
                fields.removeIf(x -> x.equals("comassist" + finalI));
                // A left join keeps every balance row. It selects all other columns plus masterid
                // renamed to comassist{i}, so for example comassist2 = 501 with masterid 500
                // becomes 500, and an unmatched id becomes null.
                ds = ds.join(comds, JoinType.LEFT).on(comField, comField).select(fields.toArray(new String[]{}),
                        new String[]{ "masterid " + comField }).finish();
            }
        }
        return ds;
    }

    protected String getMulLocalField() {
        // Builds a list of the ORM fields for begin and year debit and credit for each local
        // currency, each part prefixed by a comma. An empty currency list gives "".
        StringBuilder sb = new StringBuilder();
        localCurList.forEach(x -> sb.append(",")
                .append(x.getOrmInitBalanceFields(new MCT[]{MCT.BEGIN_DEBIT, MCT.BEGIN_CREDIT, MCT.YEAR_DEBIT, MCT.YEAR_CREDIT})));
        return sb.toString();
    }

    @Override
    protected void doUpdate(DynamicObject book) {
        // The try-with-resources closes the initial data set once every batch has been awaited and
        // the summary update has run.
        try (DataSet ds = getInitData(book)) {
            long startPeriodId = book.getLong(GLField.id_("startperiod"));
            List<Future<Boolean>> resultList = new ArrayList<>(10);
            int assistSize = commonAssists.size();
            BatchInitInfo batchInitInfo = new BatchInitInfo(assistSize, localCurList);
            RequestContext context = RequestContextCreator.createForThreadPool();
            context.setTraceId(RequestContext.get().getTraceId());
            //初始化累加科目处理类,同时在批量初始化过程中累加科目的全部科目编码以及父级科目的数据
            AcctSumBatchInitInfo sumBal = new AcctSumBatchInitInfo(assistSize, localCurList);
            for (Row row : ds) {
                // The size check runs before the row is added, so a batch is handed off once it
                // holds 10000 entries and the current row starts a new one.
                if(batchInitInfo.getInitBal().size()>=10000){
                    Future<Boolean> future = ThreadService.submit(new UpdateBalThread(batchInitInfo, book), TaskType.GL_CLOSE_INIT_UPDATE_BAL);
                    resultList.add(future);
                    batchInitInfo  = new BatchInitInfo(assistSize, localCurList);
                }
                batchInitInfo.add(row, startPeriodId);
                //处理累加科目数据保存
                sumBal.add(row,startPeriodId);
            }
            // Submits the final partial batch. For example, 25000 rows with one entry per row give
            // batches of 10000, 10000 and 5000.
            if (!batchInitInfo.getInitBal().isEmpty()) {
                Future<Boolean> future = ThreadService.submit(new UpdateBalThread(batchInitInfo, book), TaskType.GL_CLOSE_INIT_UPDATE_BAL);
                resultList.add(future);
            }
            // Waits for every batch in order; the first failure is rethrown wrapped in a
            // RuntimeException, so the summary update below never runs after a failed batch.
            for (Future<Boolean> taskResult : resultList) {
                try {
                    taskResult.get();
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
            //计算累计科目数据
            BalanceUpdate accBal = new AcctBalanceUpdate();
            accBal.update(sumBal,book);
        }
    }

    @Override
    protected String getFormId() {
        return "gl_balance";
    }

    @Override
    protected LockKey getLockKey() {
        return LockKey.BalanceCal;
    }
}
