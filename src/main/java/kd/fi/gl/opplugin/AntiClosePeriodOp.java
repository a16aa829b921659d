/*
 * Reverses month-end closing for a batch of general-ledger account books, inside the operation
 * transaction. beginOperationTransaction picks the target periods: a multi-selection from the
 * option when period opening is on, otherwise the first book's curperiod. It runs a warning check
 * on reciprocal-account initialization, then tries every period for every book through
 * singlePeriodAntiClose. That method validates the period against the book, close states, reports
 * and archives, then either records an opened period or moves the book's current period back, each
 * in its own new transaction. Failures gather in the shared errorMsg and logMsg fields, and only
 * books with at least one success stay as data entities.
 */
package kd.fi.gl.opplugin;

import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bd.util.xdb.FIXDBShardingHelper;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.business.service.archive.ArchiveService;
import kd.fi.gl.business.service.ms.Result;
import kd.fi.gl.closeperiod.ClosePeriodUtils;
import kd.fi.gl.closing.ClosingErrorCode;
import kd.fi.gl.constant.AccountBook;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.enums.AccountBooksType;
import kd.fi.gl.enums.GLBillParamEnum;
import kd.fi.gl.helper.service.ms.MServiceHelper;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MulTenantUtil;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.SpecialPermItemHelper;

/**
 * description: 反月结操作插件
 *
 */
public class AntiClosePeriodOp extends AbstractOperationServicePlugIn {

    /**
     * Option key which, when "true", makes the operation open a past period as an extra
     * gl_openedperiod record instead of moving the book's current period back.
     */
    private static final String IS_OPEN_PERIOD = "is_open_period";
    /**
     * Separator used to join all collected failure messages into one fatal error.
     */
    private static final String DELIMITER = "\n";

    /**
     * Books for which at least one period was reversed; rebuilt in each non-empty
     * beginOperationTransaction call and written back as the remaining data entities.
     */
    private List<DynamicObject> successBooks;
    /**
     * Failure messages already formatted with org and period names, reported together as one fatal
     * error after all books are tried.
     */
    private List<String> errorMsg;

    /**
     * Raw text of the most recent failure, quoted by the failure batch log; every addErrorMsg call
     * overwrites it and nothing clears it.
     */
    private String logMsg;
    private static final Log LOG = LogFactory.getLog(AntiClosePeriodOp.class);

    /**
     * Adds the multi-tenant validator only when multi-tenancy is enabled; otherwise no extra
     * validator is registered.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        if (MulTenantUtil.isOpenMulTenant()) {
            e.getValidators().add(new MulTenantAntiClosePeriodValidator());
        }
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] fakeBooks = e.getDataEntities();
        // An empty batch returns before the lists are created and leaves the data entities as they
        // were.
        if (fakeBooks.length == 0) {
            return;
        }
        // Period opening is on if the option variable equals "true" ignoring case (it defaults to
        // "false") or if the global OPEN_PERIOD parameter is set.
        boolean isOpenPeriod = Boolean.TRUE.toString().equalsIgnoreCase(
                this.getOption().getVariableValue(IS_OPEN_PERIOD, Boolean.FALSE.toString()))
                || GLBillParamEnum.OPEN_PERIOD.getBooleanValue();

        String selectedPeriodsStrOnOption = this.getOption().getVariableValue("mul_select_period", "");
        List<Long> selectFakePeriodIds;
        // The multi-selection is used only in opening mode. Each element goes through toString and
        // Long.valueOf, so the JSON "[101,102]" gives [101, 102]. Otherwise the first book's
        // curperiod alone is applied to every book.
        if (StringUtils.isNotBlank(selectedPeriodsStrOnOption) && isOpenPeriod) {
            List<Object> mulSelectPeriodIds = SerializationUtils.fromJsonString(selectedPeriodsStrOnOption, List.class);
            selectFakePeriodIds = mulSelectPeriodIds.stream().map(x -> Long.valueOf(x.toString()))
                    .collect(Collectors.toList());
        } else {
            selectFakePeriodIds = Collections.singletonList(fakeBooks[0].getLong("curperiod"));
        }
        successBooks = new ArrayList<>(fakeBooks.length);
        errorMsg = new ArrayList<>(fakeBooks.length);
        // Any value under the warning code counts as the user having accepted the warning, and the
        // initialization check is skipped.
        boolean ignored = this.getOption()
                .containsVariable(ClosingErrorCode.UNINITIALIZE_CURRENT_ACCOUNT_WARN.getCode());
        boolean pass = true;
        if (!ignored) {
            // Every book and period pair is checked before deciding, so all warnings are collected
            // rather than only the first.
            for (DynamicObject fakeBook : fakeBooks) {
                for (Long selectFakePeriodId : selectFakePeriodIds) {
                    long orgId = fakeBook.getLong("org.id");
                    long bookTypeId = fakeBook.getLong("bookstype");
                    // The selected ids belong to the first book's period type; this maps each to
                    // the matching period of this book's own period type.
                    long realPeriodId = ClosePeriodUtils.getSelfPeriodIdByPeriodId(selectFakePeriodId, bookTypeId, orgId);

                    if (!uninitializeCurrentAccountCheck(orgId, bookTypeId, realPeriodId)) {
                        pass = false;
                    }
                }

            }
        }
        // Any warning stops the whole batch before any reversal; addWarnMsg has already marked the
        // result unsuccessful and the data entities are left unchanged.
        if (!pass) {
            return;
        }
        for (DynamicObject singleBook : fakeBooks) {
            this.operateOption.setVariableValue("curPeriodId", "");
            // The reduce consumes every mapped element, so every period is attempted for the book
            // even after one succeeds; the result is true when any attempt succeeded.
            Boolean isAnyOperateSuccess = selectFakePeriodIds.stream()
                    .map(fakePeriodId ->
                            singlePeriodAntiClose(singleBook, fakePeriodId, isOpenPeriod)
                    ).reduce(Boolean.FALSE, (a, b) -> a || b);
            if (isAnyOperateSuccess) {
                addSuccessBook(singleBook);

            }
            // A batch log entry is written for every book found, whether it succeeded or failed.
            addBatchLog(singleBook, isAnyOperateSuccess, e.getOperationKey());
        }
        // Collected failures become one fatal error joined by newlines, and the result is marked
        // unsuccessful even if other books succeeded.
        if (!errorMsg.isEmpty()) {
            operationResult.setSuccess(false);
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setMessage(String.join(DELIMITER, errorMsg));
            errorInfo.setErrorLevel(ErrorLevel.FatalError.name());
            operationResult.addErrorInfo(errorInfo);
        }
        // Only books with a successful reversal continue through the rest of the operation.
        e.setDataEntities(successBooks.toArray(new DynamicObject[0]));

    }


    // 跨期反结账时，跨的期间所选的期间下的操作人必须相同
    private boolean checkValidityOfReperiodCloseForCrossPeriod(long orgId, long bookId, Long targetPeriodId, Long curPeriodId) {
        // 没有管控项或者管控用户具有该管控项，就是满足直接校验成功
        if (!isThereAnyNeedToFilter()) return true;
        // Reads the close states of this book for periods from the target to the current one
        // inclusive, from either account-book form. It fails at the first record whose closeuser
        // is set, is not "0", and differs from the current user. Example: target 101, current 103,
        // period 102 closed by user 5 while user 7 runs the operation, so the error names period
        // 102.
        QFilter filter = new QFilter("company", "=", orgId);
        filter.and(new QFilter("accountbooks", "=", String.valueOf(bookId)));
        filter.and(new QFilter("period", ">=", targetPeriodId)
                .and("period", "<=", curPeriodId));
        filter.and(new QFilter("subsysformnum", "in", new String[]{"gl_accountbook", "bd_accountbooks"}));
        DynamicObjectCollection closeStates = QueryServiceHelper.query("gl_closestate",
                "closeuser,period", filter.toArray());
        // Both sides are compared as strings because closeuser is read with getString.
        String curUserStr = String.valueOf(UserServiceHelper.getCurrentUserId());
        for (DynamicObject closeState : closeStates) {
            String periodUserStr = closeState.getString("closeuser");
            if (StringUtils.isNotBlank(periodUserStr) && !"0".equals(periodUserStr)) {
                if (!curUserStr.equals(periodUserStr)) {
                    addErrorMsg(orgId, closeState.getLong("period"),
                            ResManager.loadKDString("反结账人和结账人不是同一个人", "AntiClosePeriodOp_6",
                                    "fi-gl-opplugin", new Object[0]));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True only when an active controller exists and the current user does not hold it. The
     * cross-period same-user rule is then enforced; in every other case it is skipped.
     */
    private boolean isThereAnyNeedToFilter() {
        // 筛选条件是检查是否开启了管控项
        // 如果具有这个管控用户，就不需要筛选了
        DynamicObject antiClosePeriod = SpecialPermItemHelper.getInstance().getActivePermController(null, null);
        if (antiClosePeriod == null) return false; // 说明没有配置管控项

        String id = antiClosePeriod.getString("id");
        Long curUserID = UserServiceHelper.getCurrentUserId();

        return !SpecialPermItemHelper.getInstance().checkUserHasTheSpecialPermItem(curUserID, id);
    }

    /**
     * Checks run in a fixed order. Each failure records one message and returns false, so later
     * checks and the final update do not run.
     */
    private boolean singlePeriodAntiClose(DynamicObject singleBook, Long selectPeriodId, boolean isOpenPeriod) {
        Long orgId = singleBook.getLong("org.id");
        Long bookTypeId = singleBook.getLong("bookstype");
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("org", "=", orgId);
        qfBuilder.add("bookstype", "=", bookTypeId);
        // The book is looked up by org and book type from cache; the incoming entity only supplies
        // these keys and the curperiod default.
        DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", qfBuilder.toArray());
        if (null == book) {
            addErrorMsg(orgId, selectPeriodId,
                    ResManager.loadKDString("账簿不存在", "AntiClosePeriodOp_1", "fi-gl-opplugin",
                            new Object[0]));
            return false;
        }
        long curPeriodId = book.getLong(AccountBook.id_("curperiod"));
        // These option values are read later by addBatchLog. With several periods per book the
        // last attempt's values win, and a missing book returns before they are written.
        this.operateOption.setVariableValue("bookTypeName", book.getDynamicObject("bookstype").getString("name"));
        this.operateOption.setVariableValue("curPeriodId", curPeriodId + "");
        //期间对应的反结账的期间id
        long realPeriodId = ClosePeriodUtils.getSelfPeriodIdByPeriodId(selectPeriodId, bookTypeId, orgId);

        long startPeriodId = book.getLong(AccountBook.id_("startperiod"));
        // A positive result means the target period is later than the current period, and zero
        // means it is the same period.
        int compareToCurPeriod = ClosePeriodUtils.comparePeriod(realPeriodId, curPeriodId);
        this.operateOption.setVariableValue("realPeriodId", realPeriodId + "");
        // Synchronous reversal relaxes two checks: the target may equal the current period, and an
        // already-opened period may be processed again.
        boolean isSynAntiClosePeriod = Boolean.parseBoolean(this.getOption().getVariableValue("isSynAntiClosePeriod", "false"));
        //目标反结账期间id<=0
        if (realPeriodId <= 0) {
            addErrorMsg(orgId, selectPeriodId,
                    ResManager.loadKDString("期间不存在", "AntiClosePeriodOp_0", "fi-gl-opplugin",
                            new Object[0]));
            return false;
        }

        // When the voucher table is sharded and this period's vouchers sit in a sharding table,
        // reversal is refused.
        if (FIXDBShardingHelper.isDatabaseSharded("t_gl_voucher") && FIXDBShardingHelper.isVoucherInShardingTable(realPeriodId)) {
            addErrorMsg(orgId, realPeriodId,
                    ResManager.loadKDString("反结账期间凭证已归档到分库中，不允许反结账",
                            "AntiClosePeriodOp_12", "fi-gl-opplugin", new Object[0]));
            return false;
        }

        //realPeriodId>curPeriodId，反结账期间晚于当前期间
        if (compareToCurPeriod > 0) {
            // The current period's name is loaded only for the message; a missing record gives an
            // empty name.
            DynamicObject curPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "name",
                    new QFilter("id", "=", curPeriodId).toArray());
            String curPeriodName = curPeriodDyn == null ? "" : curPeriodDyn.getString("name");
            addErrorMsg(orgId, realPeriodId,
                    String.format(ResManager.loadKDString("晚于当前期间%s", "AntiClosePeriodOp_2", "fi-gl-opplugin",
                            new Object[0]), curPeriodName));
            return false;
        }

        // Reversing to the current period itself is refused unless the reversal is synchronous.
        if (compareToCurPeriod == 0 && !isSynAntiClosePeriod) {
            addErrorMsg(orgId, realPeriodId,
                    ResManager.loadKDString("当前期间为反结期间，无需反月结", "AntiClosePeriodOp_3",
                            "fi-gl-opplugin", new Object[0]));
            return false;
        }

        // In opening mode a period before the book's start period is refused; in normal mode such
        // a target is instead clamped to the start period at the end.
        if (isOpenPeriod && ClosePeriodUtils.comparePeriod(realPeriodId, startPeriodId) < 0) {
            addErrorMsg(orgId, realPeriodId,
                    ResManager.loadKDString("打开的“期间”小于账簿“启用期间”",
                            "AntiClosePeriodOp_11", "fi-gl-opplugin", new Object[0]));
            return false;
        }

        if (!isSynAntiClosePeriod) {
            // Outside synchronous mode, a period already recorded as opened cannot be opened
            // again.
            if (ClosePeriodUtils.isHistoryOpenedPeriod(orgId, bookTypeId, realPeriodId)) {
                addErrorMsg(orgId, realPeriodId,
                        ResManager.loadKDString("该期间已反月结", "AntiClosePeriodOp_5",
                                "fi-gl-opplugin", new Object[0]));
                return false;
            }
        }

        // The same-user rule is applied over the whole range from the target period to the current
        // period.
        if (!checkValidityOfReperiodCloseForCrossPeriod(orgId, book.getLong("id"),
                realPeriodId, curPeriodId)) {
            return false;
        }
        // status true means reports for the period are already submitted, and msg then holds the
        // reason shown to the user.
        Map<String, Object> map = checkReport(book, realPeriodId, isOpenPeriod);
        LOG.info("invoke bcm service, result = {}", map);
        // The cast needs "status" to be present as a boolean; checkReport puts false there by
        // default.
        boolean value = (boolean) map.get("status");
        if (value) {
            addErrorMsg(orgId, realPeriodId, (String) map.get("msg"));
            return false;
        }

        // Archived subledger or general-ledger data anywhere in the range blocks the reversal.
        if (!checkArchivePeriods(orgId, bookTypeId, realPeriodId, curPeriodId)) {
            return false;
        }
        // Opening mode only adds an opened-period record and leaves the book's curperiod
        // unchanged.
        if (isOpenPeriod) {
            return updateOpenedPeriodList(orgId, bookTypeId, realPeriodId);
        }
        // Example: start period 201 and target 199 in normal mode, so curperiod is set to 201, not
        // 199.
        if (ClosePeriodUtils.comparePeriod(realPeriodId, startPeriodId) < 0) {
            return updateCurperiod(orgId, bookTypeId, startPeriodId);
        }
        return updateCurperiod(orgId, bookTypeId, realPeriodId);
    }

    /**
     * Asks ArchiveService which subledger and general-ledger report periods between target and
     * current are archived. Each report type and period pair adds its own message asking for
     * unarchiving first, and then false is returned.
     */
    protected boolean checkArchivePeriods(Long orgId, Long bookTypeId, Long realPeriodId, Long curPeriodId) {

        Multimap<String, Long> archiveTypePeriodIdMap = ArchiveService.checkArchivePeriods(orgId, bookTypeId, realPeriodId, curPeriodId,
                Arrays.asList("gl_rpt_subledger", "gl_rpt_generalledger"));
        if (archiveTypePeriodIdMap.isEmpty()) {
            return true;
        }
        archiveTypePeriodIdMap.forEach((billType, periodId) -> addErrorMsg(orgId, periodId,
                ResManager.loadKDString("%s已归档，请先执行“反归档”", "AntiClosePeriodOp_10",
                        GLApp.instance.oppluginModule(),
                        new Object[]{GLUtil.getEntityDisplayName(billType)})));
        return false;
    }

    /**
     * Only main books are checked remotely; other book types, or a target period that cannot be
     * loaded, return status false and let the reversal continue.
     */
    protected Map<String, Object> checkReport(DynamicObject book, long realPeriodId, boolean isOpenPeriod) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("status", false);
        if (!AccountBooksType.MAIN_BOOK.getValue().equals(book.getString("bookstype.accounttype"))) {
            return result;
        }
        String orgNum = book.getString("org.number");
        String bookTypeNum = book.getString("bookstype.number");
        DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
                String.join(",", "periodyear", "begindate", "periodnumber"),
                new QFilter("id", "=", realPeriodId).toArray());
        if (Objects.isNull(periodDyn)) {
            return result;
        }
        LOG.info("invoke bcm service, orgNum={}, bookTypeNum={}, periodYear={}, beginDate={}",
                orgNum, bookTypeNum, periodDyn.getString("periodyear"), periodDyn.getDate("begindate"));
        // Parameters sent to the remote service: org number, book type number, period year, period
        // number and period begin date.
        Map param = new HashMap(5);
        param.put("org", orgNum);
        param.put("book", bookTypeNum);
        param.put("year", periodDyn.getString("periodyear"));
        param.put("period", periodDyn.getString("periodnumber"));
        param.put("date", periodDyn.getDate("begindate"));
        try {
            Result<Map<String, Object>> invoke;
            // Opening mode calls the single-period method; normal mode calls the general one.
            if (isOpenPeriod) {
                invoke = MServiceHelper.invoke("fi", "bcm", "ReportToVoucherMsService", "isAudittedSingle",
                        new Object[]{param});
            } else {
                invoke = MServiceHelper.invoke("fi", "bcm", "ReportToVoucherMsService", "isAuditted",
                        new Object[]{param});

            }
            // Returns the remote map, or the status-false default through orElse.
            return invoke.orElse(result);
        } catch (RuntimeException e) {
            // On a runtime exception the call is repeated expecting a Boolean. In normal mode the
            // repeat passes org number, book type number, year and begin date as separate
            // arguments instead of the map. A successful answer becomes status with a fixed
            // message; otherwise status stays false.
            LOG.info("invoke_bcm_error:{}", e.getMessage());
            Result<Boolean> invoke;
            if (isOpenPeriod) {
                invoke = MServiceHelper.invoke("fi", "bcm", "ReportToVoucherMsService", "isAudittedSingle",
                        new Object[]{param});
            } else {
                invoke = MServiceHelper.invoke("fi", "bcm", "ReportToVoucherMsService", "isAuditted",
                        new Object[]{orgNum, bookTypeNum, periodDyn.getString("periodyear"), periodDyn.getDate("begindate")});
            }
            invoke.ifSuccess(v -> {
                result.put("status", v);
                result.put("msg", ResManager.loadKDString("反结账期间中存在报表已经上报，不能反结账。", "AntiClosePeriodOp_7",
                        "fi-gl-opplugin", new Object[0]));
            });
            return result;
        }
    }

    /**
     * 反月结校验：存在初始化期间晚于反结账期间且已结束初始化的往来科目时，给出警告
     *
     * @param orgId        组织id
     * @param bookTypeId   核算类型
     * @param periodId     期间id
     * @return boolean true:通过、false:不通过
     */
    private boolean uninitializeCurrentAccountCheck(Long orgId, Long bookTypeId, Long periodId) {

        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter bookTypeFilter = new QFilter("booktype", "=", bookTypeId);
        // Only records whose end-init period is strictly after the target period and whose
        // isendinit is "1" are selected.
        QFilter periodFilter = new QFilter("endinitperiod", ">", periodId);
        QFilter statueFilter = new QFilter("isendinit", "=", "1");

        // 查询出来的所有科目初始化状态
        DataSet initAccounts = QueryServiceHelper.queryDataSet(this.getClass().getName() + "#uninitializeCurrentAccountCheck", "gl_reci_init_state",
                "endinitperiod, account.number, account.name",
                new QFilter[]{orgFilter, bookTypeFilter, periodFilter, statueFilter}, null);
        // 整理查询出来的初始化期间的科目
        Map<Long, List<String>> initPeriodAccountsMap = new HashMap<>(16);
        // Accounts are grouped by end-init period as "number name". Two accounts ending init in
        // period 105 with target 103 give a single warning for period 105 listing both, separated
        // by a comma.
        try {
            for (Row initAccount : initAccounts) {
                List<String> accounts = initPeriodAccountsMap.computeIfAbsent(initAccount.getLong("endinitperiod"),
                        k -> new ArrayList<>());
                accounts.add(initAccount.getString("account.number") + " " + initAccount.getString("account.name"));
            }
        } finally {
            initAccounts.close();
        }
        if (initPeriodAccountsMap.isEmpty()) {
            return true;
        }
        initPeriodAccountsMap.forEach((initPeriodId, accountList) -> addWarnMsg(orgId, initPeriodId,
                ClosingErrorCode.UNINITIALIZE_CURRENT_ACCOUNT_WARN.getCode(),
                String.join(",", accountList)));
        return false;
    }

    /**
     * The warning carries the same code that, once present as an option variable, makes
     * beginOperationTransaction skip this check. It also marks the whole result unsuccessful.
     */
    private void addWarnMsg(Long orgId, Long periodId, String errorCode, String msg) {
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setLevel(ErrorLevel.Warning);
        errorInfo.setErrorCode(errorCode);
        errorInfo.setMessage(formatMsg(orgId, periodId, msg));
        getOperationResult().addErrorInfo(errorInfo);
        getOperationResult().setSuccess(false);
    }


    /**
     * Besides the formatted list entry, the raw message is kept in logMsg for the batch log. The
     * method is protected so subclass checks can report through the same path.
     */
    protected void addErrorMsg(Long orgId, Long periodId, String errorMsg) {
        this.logMsg = errorMsg;
        this.errorMsg.add(formatMsg(orgId, periodId, errorMsg));
    }

    /**
     * Org and period names are loaded by id from cache; a missing record gives an empty name.
     * Arguments fill the pattern in order: org name, period name, message.
     */
    private String formatMsg(Long orgId, Long periodId, String msg) {
        String format = ResManager.loadKDString("核算组织“%1$s” 期间“%2$s” %3$s。", "AntiClosePeriodOp_8", "fi-gl-opplugin", new Object[0]);
        DynamicObject orgDyn = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "name",
                new QFilter("id", "=", orgId).toArray());
        String orgName = orgDyn == null ? "" : orgDyn.getString("name");
        DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "name",
                new QFilter("id", "=", periodId).toArray());
        String periodName = periodDyn == null ? "" : periodDyn.getString("name");
        return String.format(format, orgName, periodName, msg);
    }

    private void addSuccessBook(DynamicObject book) {
        successBooks.add(book);
    }


    /**
     * 在gl_openedperiod中新增一条打开期间记录
     */
    private boolean updateOpenedPeriodList(Long orgId, Long bookTypeId, Long periodId) {

        // The record is saved in a new transaction separate from the operation's. Success means
        // exactly one object was saved. On an exception the transaction is marked for rollback,
        // the message is recorded and the exception is rethrown.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                DynamicObject openedPeriod = BusinessDataServiceHelper.newDynamicObject("gl_openedperiod");
                openedPeriod.set("org", orgId);
                openedPeriod.set("booktype", bookTypeId);
                openedPeriod.set("period", periodId);
                Object[] save = SaveServiceHelper.save(new DynamicObject[]{openedPeriod});
                return save.length == 1;
            } catch (Exception ex) {
                LOG.error(ex);
                handle.markRollback();
                addErrorMsg(orgId, periodId, ex.getMessage());
                throw ex;
            }
        }
    }

    /**
     * 退回账簿当前期间。
     */
    private boolean updateCurperiod(Long orgId, Long bookTypeId, Long periodId) {
        // Uses a new transaction. The listener clears the opened-period and account-book caches
        // when it ends, rolled back or not, so later cached lookups see the new curperiod.
        try (TXHandle handle = TX.requiresNew()) {
            TX.addCommitListener(new CommitListener() {
                @Override
                public void onEnded(boolean rollbacked) {
                    BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType("gl_openedperiod"));
                    BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType("gl_accountbook"));
                }
            });
            try {
                QFBuilder qfBuilder = new QFBuilder();
                qfBuilder.add("org", "=", orgId);
                qfBuilder.add("bookstype", "=", bookTypeId);
                DynamicObject glAccountBook = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", "id,accounttable",
                        qfBuilder.toArray());

                if (glAccountBook == null) {
                    addErrorMsg(orgId, periodId, ResManager.loadKDString("账簿不存在", "AntiClosePeriodOp_1",
                            "fi-gl-opplugin", new Object[0]));
                    return false;
                }

                // With a versioned account table, any reciprocal-account init record on another
                // account table that ended after the target period blocks the reversal.
                boolean existAccTblVersion = BalanceTransferUtils.isAccountTableVersion(orgId, bookTypeId);
                if (existAccTblVersion) {
                    // 科目版本化的情况 需要检查如下 反结账的期间 不能有科目初始化期间晚于反结账的期间
                    QFilter orgFilter = new QFilter("org", "=", orgId);
                    QFilter bookTypeFilter = new QFilter("booktype", "=", bookTypeId);
                    QFilter acctTblFilter = new QFilter("accounttable", "!=", glAccountBook.get("accounttable_id"));
                    QFilter periodFilter = new QFilter("endinitperiod", ">", periodId);// 晚于反结账的期间

                    boolean exsitFutureAccheckInit = QueryServiceHelper.exists("gl_reci_init_state", new QFilter[]{orgFilter, bookTypeFilter, acctTblFilter, periodFilter});
                    if (exsitFutureAccheckInit) {
                        addErrorMsg(orgId, periodId, ResManager.loadKDString("账簿已进行科目表版本化，无法反初始化往来科目", "AntiClosePeriodOp_9",
                                "fi-gl-opplugin", new Object[0]));
                        return false;
                    }
                }

                MainEntityType type = EntityMetadataCache.getDataEntityType("gl_accountbook");
                // The full book is loaded again without the cache, because the cached load above
                // carries only id and accounttable and is not saved.
                DynamicObject accountBookDO = BusinessDataServiceHelper.loadSingle(glAccountBook.getPkValue(), type);
                accountBookDO.set("curperiod", periodId);
                // Example: cash-flow init ended in period 106 and the new current period is 104,
                // so isendinitcashflow is reset to false; at or before 104 it is kept.
                if (accountBookDO.getBoolean("isendinitcashflow") && accountBookDO.getLong(GLField.id_("cashinitperiod")) > periodId) {
                    accountBookDO.set("isendinitcashflow", false);
                }
                Object[] save = BusinessDataWriter.save(type, new DynamicObject[]{accountBookDO});
                // 反结账后 科目表版本往来科目反初始化
                this.antiAccheckAccountEndInit(orgId, bookTypeId, periodId);
                // Writing the close-state log catches its own exceptions, so it never makes the
                // reversal fail.
                addAntiCloseStateLog(orgId, glAccountBook.getPkValue(), periodId);
                return save.length == 1;
            } catch (Exception ex) {
                LOG.error(ex);
                handle.markRollback();
                addErrorMsg(orgId, periodId, ex.getMessage());
                throw ex;
            }
        }
    }

    /**
     * Saves a gl_closestate record with optype "2" and the current user as closeuser. Records like
     * this are what the cross-period same-user check later reads. Exceptions are only logged.
     */
    void addAntiCloseStateLog(Long orgId, Object bookId, Long periodId) {
        try {
            DynamicObject state = BusinessDataServiceHelper.newDynamicObject("gl_closestate", true,
                    OperateOption.create());
            state.set("company", orgId);
            state.set("period", periodId);
            state.set("subsysformnum", "gl_accountbook");
            state.set("accountbooks", bookId);
            state.set("thisclosetime", 0);
            state.set("closedate", new Date());
            state.set("closestate", "1");
            //anti close
            state.set("optype", "2");
            String closeUserId = RequestContext.getOrCreate().getUserId();
            state.set("closeuser", closeUserId);
            SaveServiceHelper.save(new DynamicObject[]{state});
        } catch (Exception e) {
            LOG.error(e);
        }

    }

    /**
     * 反结账后 科目表版本往来科目反初始化
     *
     * @param orgId      组织id
     * @param bookTypeId 核算类型
     * @param periodId   期间id
     */
    public void antiAccheckAccountEndInit(Long orgId, Long bookTypeId, Long periodId) {
        // Clears isendinit on every reciprocal-account init record for the org and book type that
        // ended after the target period, stamping modifier and time. Unlike the versioning check,
        // no account-table filter is applied, and an empty result is saved as an empty array.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter bookTypeFilter = new QFilter("booktype", "=", bookTypeId);
        QFilter statusFilter = new QFilter("isendinit", "=", "1");
        QFilter periodFilter = new QFilter("endinitperiod", ">", periodId); // 晚于反结账的期间
        DynamicObject[] reciprocalInitStates = BusinessDataServiceHelper.load("gl_reci_init_state",
                "id, account, isendinit, modifier,modifydate", new QFilter[]{orgFilter, bookTypeFilter, periodFilter, statusFilter});
        Date now = TimeServiceHelper.now();
        Long userId = ContextUtil.getUserId();
        for (DynamicObject reciprocalInitState : reciprocalInitStates) {
            reciprocalInitState.set("isendinit", false);
            reciprocalInitState.set("modifier", userId);
            reciprocalInitState.set("modifydate", now);
        }
        SaveServiceHelper.save(reciprocalInitStates);
    }

    /**
     * 在batch_log中，增加日志记录。
     *
     * @param singleBook   账簿
     * @param result       是否执行成功
     * @param operationKey 操作编码
     */
    private void addBatchLog(DynamicObject singleBook, boolean result, String operationKey) {

        // Relies on the option values written by the latest singlePeriodAntiClose call for this
        // book: book type name, current period id and target period id. The keyword joins the book
        // type name with both period numbers.
        if (StringUtils.isBlank(this.operateOption.getVariableValue("curPeriodId", ""))) {
            return;
        }
        String bookTypeName = this.operateOption.getVariableValue("bookTypeName");
        long orgId = singleBook.getLong("org.id");
        DynamicObject curperiodDyn = ClosePeriodUtils.getPeriod(
                Long.parseLong(this.operateOption.getVariableValue("curPeriodId")), "number");
        DynamicObject previousPeriodDyn = ClosePeriodUtils.getPeriod(
                Long.parseLong(this.operateOption.getVariableValue("realPeriodId")), "number");
        String curperiodNum = curperiodDyn.getString("number");
        String previousPeriodNum = previousPeriodDyn.getString("number");
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("反结账", "AntiClosePeriodOp",
                "fi-gl-opplugin");
        String opKeyWord = bookTypeName + "," + curperiodNum + "," + previousPeriodNum;

        MultiLangEnumBridge opDescBridge;
        String[] descParams;
        // Success describes the periods before and after. Failure quotes logMsg, the last failure
        // recorded before this log was written.
        if (result) {
            opDescBridge = new MultiLangEnumBridge(
                    "反结账成功，%1$s：操作前期间：%2$s，操作后期间：%3$s", "AntiClosePeriodOpBatchLogSuccess",
                    "fi-gl-opplugin");
            descParams = new String[]{bookTypeName, curperiodNum, previousPeriodNum};
        } else {
            opDescBridge = new MultiLangEnumBridge(
                    "反结账失败，%1$s：%2$s。", "AntiClosePeriodOpBatchLogFail",
                    "fi-gl-opplugin");
            descParams = new String[]{bookTypeName, logMsg};
        }
        ClosePeriodUtils.addBatchLog(result, opKeyWord, operationKey,
                opNameBridge, opDescBridge, orgId, descParams);
    }

}
