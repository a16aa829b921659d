/*
 * Operation plugin for saving account books. It cleans balance and cashflow data when a start
 * period changes, and expands one book into a clone per selected organisation inside the
 * transaction. After the save it initialises local-currency configs, clears caches, writes
 * operation logs and recomputes cashflow. beforeExecuteOperationTransaction and
 * afterExecuteOperationTransaction share reCalculateMsg, so the before step must run first to
 * queue the recalculations. dimensionLocks is handed to BookCommonAssistEntryValidator, and every
 * lock in it is released in onReturnOperation.
 */
package kd.fi.gl.opplugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.dao.DataSetAccessor;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.service.LocalCurrencyQueryService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.util.CashflowLocalSetUtil;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AcctOrgPermUtil;
import kd.fi.gl.balance.CalculatorFactory;
import kd.fi.gl.balance.ICalculator;
import kd.fi.gl.balcal.CashflowSumCalculator;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.opplugin.comassist.BookCommonAssistEntryValidator;
import kd.fi.gl.util.AccountBookHelper;
import kd.fi.gl.util.AccountBookUtil;

/**
 * 核算账簿保存校验
 */
public class AccountBookAddOp extends AbstractOperationServicePlugIn {
    /**
     * Concurrent map of distributed locks keyed by string; shared with the validator and drained
     * in onReturnOperation.
     */
    private final Map<String, DLock> dimensionLocks = new ConcurrentHashMap<>();
    private static final String MASTERID = "masterid";
    //静态属性业务实体
    private static final String VOUCHER_TYPE_ENTITY = "gl_vouchertype";
    private static final String ACCOUNT_VIEW_ENTITY = "bd_accountview";
    private static final String VOUCHER_TYPE_FIELD = "defaultvouchertype";
    private static final String ACCOUNT_VIEW_FIELD = "yearprofitacct";

    private static final Log LOGGER = LogFactory.getLog("AccountBookAddOp");
    /**
     * Each entry is "orgId_bookTypeId_cashflowPeriodId", for example "100_200_300"; the set drops
     * duplicates, so each book and period is recalculated once.
     */
    private Set<String> reCalculateMsg = new HashSet(16);

    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AccountBookAddValidator());
        e.getValidators().add(new BookCommonAssistEntryValidator(this.dimensionLocks));
    }

    /**
     * Runs only for books already in the database and compares the stored book with the incoming
     * one. It expects queryOne to find the stored row, because it reads from it without a null
     * check.
     */
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject obj : dataEntities) {
            if (obj.getDataEntityState().getFromDatabase()) {
                long bookId = obj.getLong("id");
                QFilter fid = new QFilter("id", "=", bookId);
                DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "isendinit,startperiod,cashinitperiod, isendinitcashflow", new QFilter[]{fid});
                //启用期间变化且未结账,删除余额表
                if (!book.getBoolean("isendinit")) {
                    if (book.getLong("startperiod") != obj.getLong("startperiod_id")) {
                        LOGGER.info("accountbook_period_is_change:before-{},after:{}", obj.getLong("startperiod_id"), book.getLong("startperiod"));
                        long orgId = obj.getLong("org_id");
                        long bookTypeId = obj.getLong("bookstype_id");
                        QFilter forgId = new QFilter("org", "=", orgId);
                        QFilter fbookTypeId = new QFilter("booktype", "=", bookTypeId);
                        QFilter fdelQF = new QFilter("isdeleted", "=", false);
                        boolean hasInit = QueryServiceHelper.exists("gl_initbalance", new QFilter[]{forgId, fbookTypeId, fdelQF});
                        boolean hasVch = QueryServiceHelper.exists("gl_voucher", new QFilter[]{forgId, fbookTypeId});
                        if (!hasVch && !hasInit) {
                            DeleteServiceHelper.delete("gl_balance", new QFilter[]{forgId, fbookTypeId});
                            DeleteServiceHelper.delete("gl_cashflow", new QFilter[]{forgId, fbookTypeId});
                        }
                    }
                }
                //现金流量初始化期间变化
                long cashflowPeriodid = obj.getLong(GLField.id_("cashinitperiod"));
                // Any change of the cashflow initial period, including setting or clearing it,
                // wipes the cashflow and cashflow-sum rows for this org and book type.
                if (book.getLong("cashinitperiod") != cashflowPeriodid) {
                    long orgId = obj.getLong("org_id");
                    long bookTypeId = obj.getLong("bookstype_id");
                    QFilter forgId = new QFilter("org", "=", orgId);
                    QFilter fbookTypeId = new QFilter("booktype", "=", bookTypeId);
                    DeleteServiceHelper.delete("gl_cashflow", new QFilter[]{forgId, fbookTypeId});
                    DeleteServiceHelper.delete("gl_cashflowsum", new QFilter[]{forgId, fbookTypeId});
                    // A cleared period (id 0) queues no recalculation.
                    if (cashflowPeriodid != 0L) {
                        this.reCalculateMsg.add(String.format("%s_%s_%s", orgId, bookTypeId, cashflowPeriodid));
                    }

                    // If the new period is not the first period of its year (periodnumber other
                    // than 1), only initial cashflow rows marked tabdelete are removed. If it is
                    // the first period or cleared, all of them are removed. The period object can
                    // be read safely here because the id is non-zero.
                    if (cashflowPeriodid != 0L && obj.getDynamicObject("cashinitperiod").getInt("periodnumber") != 1) {
                        QFilter deleteFilter = new QFilter("tabdelete", "=", true);
                        DeleteServiceHelper.delete("gl_initcashflow", new QFilter[]{forgId, fbookTypeId, deleteFilter});
                    } else {
                        DeleteServiceHelper.delete("gl_initcashflow", new QFilter[]{forgId, fbookTypeId});
                    }
                }

            }
        }

    }

    /**
     * 核算账簿复制功能
     *
     * @param e 事务开始参数
     */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only applies to books not yet stored. With no orgs chosen in multiplechoiceorg, the
        // single book is adjusted in place; otherwise one clone per org takes the book's place
        // among the data entities.
        DynamicObject[] validEntities = e.getDataEntities();
        List<DynamicObject> successObjs = new ArrayList(10);

        try {
            DynamicObject[] entities = validEntities;
            int length = validEntities.length;

            for (int index = 0; index < length; ++index) {
                DynamicObject obj = entities[index];
                DynamicObject accountingsys = obj.getDynamicObject("accountingsys");
                DynamicObject addview = BusinessDataServiceHelper.loadSingle("bd_accountingsysviewsch", "id", new QFilter[]{new QFilter("accountingsys", "=", accountingsys.getPkValue()), new QFilter("ismainview", "=", true)});
                // Ids of leaf organisations in the main view of the book's accounting system; only
                // these may keep start, current and cashflow init periods.
                Set<Long> leafOrgIds = new HashSet(100);
                DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org_structure", "org", new QFilter[]{new QFilter("view", "=", addview.get("id")), new QFilter("isleaf", "=", true)}, (String) null);
                Throwable dtError = null;

                try {
                    for (Row row : dt) {
                        leafOrgIds.add(row.getLong("org"));
                    }
                } catch (Throwable ex) {
                    dtError = ex;
                    throw ex;
                } finally {
                    if (dt != null) {
                        if (dtError != null) {
                            try {
                                dt.close();
                            } catch (Throwable closeEx) {
                                dtError.addSuppressed(closeEx);
                            }
                        } else {
                            dt.close();
                        }
                    }

                }

                DynamicObjectCollection orgObjects = (DynamicObjectCollection) obj.get("multiplechoiceorg");
                DynamicObject bookStype = obj.getDynamicObject("bookstype");
                Object pkValue = obj.getPkValue();
                // Existing books skip the whole expansion, so editing never creates copies.
                if (!QueryServiceHelper.exists("gl_accountbook", new QFilter[]{new QFilter("id", "=", pkValue)})) {
                    // One new id is reserved per selected org; with an empty selection this asks
                    // for zero ids and the array goes unused.
                    long[] newIds = DBServiceHelper.genLongIds("gl_accountbook", orgObjects.size());
                    int i = 0;
                    if (orgObjects.isEmpty()) {
                        Long org_id = obj.getLong("org_id");
                        Map<Long, Tuple<Boolean, Date>> localSetInfo = CashflowLocalSetUtil.getLocalSetInfo(CashflowLocalSetUtil.longToSet(org_id));
                        if (localSetInfo != null && localSetInfo.get(org_id) != null) {
                            obj.set("localset", localSetInfo.get(org_id).item1);
                            obj.set("localsetdate", localSetInfo.get(org_id).item2);
                        }
                        // A non-leaf org becomes a non-business-unit book with its periods
                        // cleared.
                        if (!leafOrgIds.contains(org_id)) {
                            obj.set("isbizunit", 0);
                            obj.set("startperiod", null);
                            obj.set("curperiod", null);
                            obj.set("cashinitperiod", null);
                        } else {
                            obj.set("isbizunit", 1);
                        }
                        successObjs.add(obj);
                    } else {

                        // Each clone gets the next reserved id as both id and masterid. Example:
                        // with two orgs and ids [11, 12], the clones get 11 and 12 in selection
                        // order.
                        for (DynamicObject org : orgObjects) {
                            // Deep copy of the source book, including its current period and
                            // voucher-type settings, before the per-org values are overwritten.
                            DynamicObject clone = (DynamicObject) OrmUtils.clone(obj, true, true);
                            obj.set("id", newIds[i]);
                            obj.set(MASTERID, newIds[i]);
                            clone.set("id", newIds[i]);
                            clone.set(MASTERID, newIds[i]);
                            // 非末级组织不设置启用期间
                            if (!leafOrgIds.contains(((DynamicObject) org.get("fbasedataid")).getLong("id"))) {
                                clone.set("startperiod", null);
                                clone.set("curperiod", null);
                                clone.set("isbizunit", 0);
                                clone.set("cashinitperiod", null);
                            } else {
                                clone.set("isbizunit", 1);
                            }
                            DynamicObject orgObj = (DynamicObject) org.get("fbasedataid");
                            long orgId = Long.parseLong(orgObj.getPkValue().toString());
                            clone.set("org_id", orgId);
                            Map<Long, Tuple<Boolean, Date>> localSetInfo = CashflowLocalSetUtil.getLocalSetInfo(CashflowLocalSetUtil.longToSet(orgId));
                            if (localSetInfo != null && localSetInfo.get(orgId) != null) {
                                clone.set("localset", localSetInfo.get(orgId).item1);
                                clone.set("localsetdate", localSetInfo.get(orgId).item2);
                            }
                            // Numbers are generated only when the user left the number blank. They
                            // are built from a temporary copy whose org is set to this org, so
                            // each clone gets an org-specific number.
                            if (StringUtils.isBlank(obj.getString("number"))) {
                                DynamicObject temp = (DynamicObject) OrmUtils.clone(clone, true, true);
                                temp.set("org", orgObj);
                                String number = AccountBookUtil.getAccountBookNumber(orgObj.getString("number"), bookStype.getString("number"), temp);
                                clone.set("number", number);
                            }
                            //默认凭证字和结转科目不在该组织可用范围内时清空
                            Object voucherType = obj.get(VOUCHER_TYPE_FIELD);
                            if (voucherType instanceof DynamicObject) {
                                this.setVoucherType(clone, orgObj, (DynamicObject) voucherType);
                            }
                            Object profileAccount = obj.get(ACCOUNT_VIEW_FIELD);
                            if (profileAccount instanceof DynamicObject) {
                                this.setProfileAccount(clone, orgObj, (DynamicObject) profileAccount);
                            }
                            successObjs.add(clone);
                            i++;
                        }
                    }
                } else {
                    successObjs.add(obj);
                }
            }
        } catch (KDBizException exp) {
            // Rewraps a business exception as a new one with the same error code and the original
            // message as its argument.
            throw new KDBizException(exp.getErrorCode(), new Object[]{exp.getMessage()});
        }

        // Books that were not cloned stay among the data entities, so they are saved too.
        if (!successObjs.isEmpty()) {
            e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
        }

    }

    /**
     * Collects the numbers of local-currency configs that are not yet enabled and whose currency
     * field is set on at least one saved book. It initialises each of them once, then drops both
     * currency caches so later reads see the change.
     */
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        List<LocalCurrencyConfigVO> configVOList = LocalCurrencyConfigService.getCurrencyConfigByEntityId("gl_accountbook");
        configVOList = configVOList.stream().filter(configVO -> !configVO.isEnabled()).collect(Collectors.toList());
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<String> localCurrencyNumSet = new HashSet<>(8);
        for (LocalCurrencyConfigVO configVO : configVOList) {
            for (DynamicObject dataEntity : dataEntities) {
                // The break stops at the first book that uses the currency, since one match is
                // enough to add the number.
                if (Objects.nonNull(dataEntity.getDynamicObject(configVO.getCurrencyField()))) {
                    localCurrencyNumSet.add(configVO.getNumber());
                    break;
                }
            }
        }
        // 将新增的币别编号写入初始化中
        for (String localCurrencyNum : localCurrencyNumSet) {
            LocalCurrencyConfigService.initSpecificLocalCur(localCurrencyNum);
        }
        LocalCurrencyConfigService.removeMulCurConfigCache();
        LocalCurrencyQueryService.removeCache();
    }

    /**
     * gl_accountbook  核算账簿保存
     *
     * @param e 操作执行后参数
     */
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Cache removal runs for every saved entity, keyed both by ids and by numbers, so stale
        // book lookups by either key are dropped.
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] successObjs = e.getDataEntities();
        DynamicObject[] entities = successObjs;
        int length = successObjs.length;

        for (int index = 0; index < length; ++index) {
            DynamicObject obj = entities[index];
            AccSysUtil.clearAccountBookVersionsFromCache(obj.getLong("org_id"), obj.getLong("bookstype_id"));
            DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.book);
            cache.remove(this.getKey(obj.getLong("org_id") + "", obj.getLong("bookstype_id") + ""));
            cache.remove(this.getKeyByNumber(obj.getDynamicObject("org"), obj.getDynamicObject("bookstype")));
        }

        DistributeCache cacheSys = CacheHelper.getDistributeCache(CacheModule.accSys);
        cacheSys.remove(CacheKey.ACCSYS_MAINVIEWORGBOOKTYPE.toString());
        cacheSys.remove(CacheKey.ACCSYS_STATVIEWORGBOOKTYPE.toString());
        AcctOrgPermUtil.removeOrgLocalCache();
        // A log entry is written only for ids with a (orgId, description) tuple in the thread
        // cache; ids without one are skipped.
        List<Object> ids = this.operationResult.getSuccessPkIds();
        if (CollectionUtils.isNotEmpty(ids)) {
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("会计账簿更新", "AccountBookAddOp_0", "fi-gl-opplugin");
            List<AppLogInfo> appLogInfoList = new ArrayList();
            String appNum = EntityMetadataCache.getDataEntityType("gl_accountbook").getAppId();
            String appId = AppMetadataCache.getAppInfo(appNum).getId();
            Iterator idIterator = ids.iterator();

            while (idIterator.hasNext()) {
                Object id = idIterator.next();
                Tuple<Long, String> value = (Tuple) ThreadCache.get(AccountBookHelper.genCacheKey(id));
                if (value != null) {
                    String operationKey = e.getOperationKey();
                    AppLogInfo appLogInfo = this.buildLogInfo(value.item2, opNameBridge, value.item1, "gl_accountbook", appId, operationKey);
                    appLogInfoList.add(appLogInfo);
                }
            }

            LogServiceHelper.addBatchLog(appLogInfoList);
        }

        // Replays the queued cashflow recalculations after the save has finished.
        Iterator msgIterator = this.reCalculateMsg.iterator();

        while (msgIterator.hasNext()) {
            String msg = (String) msgIterator.next();
            String[] msgs = msg.split("_");
            long orgId = Long.parseLong(msgs[0]);
            long booktypeId = Long.parseLong(msgs[1]);
            Long vperiodId = this.getMaxVchPeriodId(orgId, booktypeId);
            // The range runs from the new cashflow init period to the latest voucher period, or
            // just that period when vouchers end earlier or none exist. Example: start 300, latest
            // voucher period 305 gives ids 300 to 305.
            long endperiodid = vperiodId != null && vperiodId > Long.parseLong(msgs[2]) ? vperiodId : Long.parseLong(msgs[2]);
            // Restricts the range to periods of the same period type as the start period; the
            // results are ordered by id, so periods are calculated in id order.
            QFilter ftypeId = new QFilter("periodtype", "=", PeriodUtil.getTypeid(Long.parseLong(msgs[2])));
            QFilter fid1 = new QFilter("id", ">=", Long.parseLong(msgs[2]));
            QFilter fid2 = new QFilter("id", "<=", endperiodid);
            DynamicObjectCollection col = QueryServiceHelper.query("bd_period", "id", new QFilter[]{fid1, fid2, ftypeId}, "id");
            if (!col.isEmpty()) {
                Iterator periodIterator = col.iterator();

                while (periodIterator.hasNext()) {
                    DynamicObject obj = (DynamicObject) periodIterator.next();
                    this.calculate(orgId, booktypeId, obj.getLong("id"));
                }
            }
        }

    }

    /**
     * Releases every lock collected during the operation once the result is returned, regardless
     * of success.
     */
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        Iterator lockIterator = this.dimensionLocks.entrySet().iterator();

        while (lockIterator.hasNext()) {
            Map.Entry<String, DLock> lock = (Map.Entry) lockIterator.next();
            DLock value = lock.getValue();
            if (value != null) {
                value.unlock();
            }
        }

    }

    /**
     * Latest period id among this org and book type's vouchers whose status is not 'A'. MAX yields
     * SQL NULL with no rows, and JDBC getLong turns that into 0, so callers see 0 rather than null
     * in that case.
     */
    private Long getMaxVchPeriodId(long orgId, long btId) {
        return (Long) DB.query(DBRoute.of("gl"), "select max(fperiodid) endperiod from t_gl_voucher where forgid=? and fbooktypeid=? and fbillstatus!='A'", new Object[]{orgId, btId}, new ResultSetHandler<Long>() {
            public Long handle(ResultSet resultSet) throws Exception {
                return resultSet.next() ? resultSet.getLong("endperiod") : null;
            }
        });
    }

    /**
     * Calls the cashflow calculator's calculate in its own new transaction over and over until it
     * reports a count of zero or less. Then it recalculates cashflow and cashflow sums for the
     * given period in a second new transaction, and always returns true when it finishes.
     */
    private boolean calculate(long orgId, long bookTypeId, long periodId) {
        int count = 0;
        ICalculator calculator = CalculatorFactory.createCashflowCalculator();

        while (true) {
            while (true) {
                while (true) {
                    // Each calculate pass commits on its own; an exception ends the loop and
                    // propagates after the handle is closed.
                    TXHandle txh = TX.requiresNew();
                    Throwable error = null;

                    try {
                        count = calculator.calculate(orgId, bookTypeId);
                    } catch (Throwable ex) {
                        error = ex;
                        throw ex;
                    } finally {
                        if (txh != null) {
                            if (error != null) {
                                try {
                                    txh.close();
                                } catch (Throwable closeEx) {
                                    error.addSuppressed(closeEx);
                                }
                            } else {
                                txh.close();
                            }
                        }

                    }

                    if (count <= 0) {
                        txh = TX.requiresNew();
                        error = null;

                        try {
                            try {
                                calculator.reCalculate(orgId, bookTypeId, periodId);
                                (new CashflowSumCalculator()).reCalculate(orgId, bookTypeId, periodId);
                            } catch (Exception rollbackEx) {
                                // Any failure in either recalculation rolls back both, so cashflow
                                // and its sums stay in step.
                                txh.markRollback();
                                throw rollbackEx;
                            }
                        } catch (Throwable ex) {
                            error = ex;
                            throw ex;
                        } finally {
                            if (txh != null) {
                                if (error != null) {
                                    try {
                                        txh.close();
                                    } catch (Throwable closeEx) {
                                        error.addSuppressed(closeEx);
                                    }
                                } else {
                                    txh.close();
                                }
                            }

                        }

                        return true;
                    }
                }
            }
        }
    }

    /**
     * Compares primary keys against all voucher-type ids assigned to the org; an unassigned type
     * is cleared on the clone only, never on the source.
     */
    private void setVoucherType(DynamicObject clone, DynamicObject org, DynamicObject voucherType) {
        Long orgId = (Long) org.getPkValue();
        List<Object> dataIds = this.getAssignBaseDataIdsBySingleOrg(orgId, VOUCHER_TYPE_ENTITY);
        if (!dataIds.contains(voucherType.getPkValue())) {
            clone.set(VOUCHER_TYPE_FIELD, null);
        }
    }

    private void setProfileAccount(DynamicObject clone, DynamicObject org, DynamicObject profileAccount) {
        Long orgId = (Long) org.getPkValue();
        List<Object> dataIds = this.getAssignBaseDataIdsBySingleOrg(orgId, ACCOUNT_VIEW_ENTITY);
        if (!dataIds.contains(profileAccount.getPkValue())) {
            clone.set(ACCOUNT_VIEW_FIELD, null);
        }
    }

    /**
     * Loads every id of the given base-data entity visible to one org through its base-data
     * filter, with no row limit.
     */
    List<Object> getAssignBaseDataIdsBySingleOrg(Long orgId, String entity) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(entity, orgId);
        return DataSetAccessor.getArrayList("kd.fi.gl.opplugin.AccountBookAddOp.getAssignBaseDataIdsBySingleOrg", entity, "id", new QFilter[]{filter}, (String) null, -1, (dyo) -> {
            return dyo.get("id");
        });
    }

    /**
     * Builds an operation log entry for the current user, login IP and client.
     */
    private AppLogInfo buildLogInfo(String opDesc, MultiLangEnumBridge opName, long orgId, String entityId, String appId, String operationKey) {
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        appLogInfo.setBizAppID(appId);
        appLogInfo.setBizObjID(entityId);
        // The description is cut to its first 255 characters, but the full text is still stored as
        // the modify-content tag.
        appLogInfo.setOpDescription(opDesc.length() > 255 ? opDesc.substring(0, 255) : opDesc);
        appLogInfo.setOpName(operationKey, opName);
        appLogInfo.setOpTime(TimeServiceHelper.now());
        appLogInfo.setOrgID(orgId);
        appLogInfo.setUserID(RequestContext.get().getCurrUserId());
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        appLogInfo.setClientType(RequestContext.get().getClient());
        appLogInfo.setModifyContentTag(opDesc);
        return appLogInfo;
    }

    /**
     * Id-based book cache key, for example org 100 and book type 200 give "100-200".
     */
    protected String getKey(String orgId, String bookTypeId) {
        return orgId + "-" + bookTypeId;
    }

    /**
     * Number-based cache key in the form "orgNumber-bookTypeNumber". A null org or book type
     * contributes an empty string, so the key can begin or end with the dash.
     */
    protected String getKeyByNumber(Object org, Object book) {
        String orgNumber = org == null ? "" : ((DynamicObject) org).getString("number");
        String bookTypeNumber = book == null ? "" : ((DynamicObject) book).getString("number");
        return orgNumber + "-" + bookTypeNumber;
    }
}
