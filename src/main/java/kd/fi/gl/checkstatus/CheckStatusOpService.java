/*
 * Runs the check operation for notice bills, either on the notices handed to the operation or,
 * when an intelligent accounting schema id is passed in the options, on notices queried for each
 * operation of that schema. The schema path applies only to gl_acnotice and gl_cfnotice. It is
 * guarded by a distributed lock and a cache marker keyed by task id, so a task is processed once.
 * It feeds ids to the check service in batches, and notices left unchecked by one batch move into
 * the next. In both paths the check service's result replaces the operation's data entities.
 */
package kd.fi.gl.checkstatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.checkstatus.service.AbstractNoticeCheckService;
import kd.fi.gl.checkstatus.service.NoticeCheckServiceFactory;
import kd.fi.gl.interfaces.service.INoticeService;
import kd.fi.iep.info.IntellExceOperInfo;

public class CheckStatusOpService extends EntityOperateService {

    private final static String[] SELECTFIELDS =
        {"org", "voucher", "voucherentry", "sendorg", "receiveorg", "amount", "currency", "entrydc", "bookeddate",
            "checkstatus"};
    private static final Log logger = LogFactory.getLog(CheckStatusOpService.class);

    @Override
    protected void preparePropertys(List<String> fieldKeys) {
        // Loads the fixed notice fields first, then any extra fields the factory lists for this
        // entity name, so the check service finds them on the loaded objects.
        Collections.addAll(fieldKeys, SELECTFIELDS);
        List<String> cusFieldKeys = NoticeCheckServiceFactory.getFieldKeys(this.getBillEntityType().getName());
        fieldKeys.addAll(cusFieldKeys);
    }

    protected void executeOperate(DynamicObject[] allNotices) {
        OperateOption option = this.getOption();
        // 按单据实体获取检查服务
        AbstractNoticeCheckService checkService =
            NoticeCheckServiceFactory.getCheckService(getBillEntityType().getName());
        // 按智能核算方案执行
        if (option != null && option.containsVariable("gl_intellexecschema")) {
            // The schema id is parsed from the option's string value, so a non-numeric value
            // throws NumberFormatException here.
            Long intellexecschemaId = Long.valueOf(option.getVariableValue("gl_intellexecschema"));
            if ("gl_acnotice".equals(getBillEntityType().getName())
                || "gl_cfnotice".equals(getBillEntityType().getName())) {
                // Batch size comes from a bill parameter with default 999; Integer.parseInt throws
                // if the stored value is not an integer.
                String paramValue =
                    BillParamUtil.getStringValue("83bfebc8000017ac", "kd.fi.gl.notice.check.size", "999");
                int checkSize = Integer.parseInt(paramValue);
                String taskId = option.getVariableValue("taskid");
                if (DebugTrace.enable()) {
                    logger.info("CheckStatusOpService_executeOperate_taskId:{}", taskId);
                }
                INoticeService noticeService = (INoticeService)GLServiceFactory.getService(INoticeService.class);
                // The lock and the cache marker share the key kd.fi.gl. plus the task id; tryLock
                // does not wait, so a concurrent call that misses the lock does nothing, and
                // try-with-resources releases the lock when the block ends.
                try (DLock lock = DLock.create(getLockKey(taskId)).fastMode()) {
                    // 多线程并发的幂等性保证
                    if (lock.tryLock()) {
                        // 根据任务ID获取缓存
                        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.acnotice);
                        String cacheNoticesStr = distributeCache.get(getLockKey(taskId));
                        // An empty cache value means this task has not run yet; the marker is
                        // written before any processing, so later calls with the same task id take
                        // the else branch and skip.
                        if (!StringUtils.isNotEmpty(cacheNoticesStr)) {
                            // 记录分布式缓存，标记任务已执行
                            distributeCache.put(getLockKey(taskId), "exists");
                            if (DebugTrace.enable()) {
                                logger.info("CheckStatusOpService_executeOperate_taskId_getLock:{}", taskId);
                            }
                            // 基于智能核算方案id获取方案操作列表
                            List<IntellExceOperInfo> schemaOperList = noticeService.getSchemaOperList(intellexecschemaId);
                            for (IntellExceOperInfo exceOperInfo : schemaOperList) {
                                // 智能核算方案过滤规则
                                QFilter dataFilter = exceOperInfo.getDatafilter();
                                // Only the id column is read, made distinct so one notice is not
                                // loaded twice within the same schema operation.
                                try (DataSet noticeDt = QueryServiceHelper.queryDataSet(
                                    "fi.iep.IntellAccountingExecPlan.getExceDataCollection",
                                    exceOperInfo.getBussiness(), "id", new QFilter[] {dataFilter}, "id").distinct()) {
                                    Tuple<List<DynamicObject>, List<DynamicObject>> resultTuple;
                                    List<DynamicObject> unCheckedNotices = null;
                                    // Starts as a pair of empty lists, so when the query returns no
                                    // rows the data entities are set to an empty array.
                                    resultTuple = new Tuple<>(new ArrayList<>(8), new ArrayList<>(8));
                                    List<Object> noticeIds = new ArrayList<>(32);
                                    for (Row noticeRow : noticeDt) {
                                        noticeIds.add(noticeRow.getLong("id"));
                                        // With checkSize 999 and 2500 ids, checks run at 999 and 1998
                                        // ids, each taking along the notices the previous check left
                                        // unchecked, and the last 502 go through the call after the
                                        // loop.
                                        if (noticeIds.size() >= checkSize) {
                                            resultTuple = excuteCheck(checkService, unCheckedNotices, noticeIds);
                                            unCheckedNotices = resultTuple.item1;
                                            noticeIds.clear();
                                        }
                                    }
                                    if (!noticeIds.isEmpty()) {
                                        resultTuple = excuteCheck(checkService, unCheckedNotices, noticeIds);
                                    }
                                    // Uses item2 of the last check only, and each schema operation
                                    // replaces what the previous one set.
                                    this.setDataEntities(resultTuple.item2.toArray(new DynamicObject[0]));
                                }
                            }
                        } else {
                            if (DebugTrace.enable()) {
                                logger.info("CheckStatusOpService_executeOperate_taskId_distributeCache");
                            }
                        }
                    }
                }
            }
        } else {
            // With no check service for this entity name, setDataEntities is not called.
            if (null != checkService) {
                // 检查方式（自动、半自动）--checktype_auto、checktype_semi_auto
                String checkType = this.getOption().getVariableValue("checktype", "checktype_auto");
                // 执行组织
                long excuteOrg = Long.parseLong(this.getOption().getVariableValue("check_org", "0"));
                List<DynamicObject> excuteResult = checkService.excute(allNotices, checkType, excuteOrg);
                // 将检查结果设为操作数据
                this.setDataEntities(excuteResult.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * Loads the batch by id, puts the notices the previous batch left unchecked in front of it,
     * runs the check and returns the pair of still-unchecked notices and check result. A notice
     * counts as checked when its id appears in the result. For example, 999 loaded plus 3 carried
     * gives 1002 inputs, and a result of 1000 notices leaves 2 to carry forward.
     */
    private Tuple<List<DynamicObject>, List<DynamicObject>> excuteCheck(AbstractNoticeCheckService checkService,
        List<DynamicObject> unCheckedNotices, List<Object> noticeIds) {
        DynamicObject[] allIntelNotices = BusinessDataServiceHelper.load(noticeIds.toArray(), this.subEntityType);
        // 检查方式（自动、半自动）--checktype_auto、checktype_semi_auto
        String checkType = this.getOption().getVariableValue("checktype", "checktype_auto");
        // 执行组织
        long excuteOrg = Long.parseLong(this.getOption().getVariableValue("check_org", "0"));
        // Null on the first batch of each schema operation, so nothing is prepended then.
        if (unCheckedNotices != null) {
            allIntelNotices =
                (DynamicObject[])ArrayUtils.addAll(unCheckedNotices.toArray(new DynamicObject[0]), allIntelNotices);
        }
        List<DynamicObject> excuteResult = checkService.excute(allIntelNotices, checkType, excuteOrg);
        List<Long> excuteResultIds = excuteResult.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        // 本批未检查的通知单，留到下一批
        unCheckedNotices =
            Stream.of(allIntelNotices).filter(x -> !excuteResultIds.contains(x.getLong("id"))).collect(Collectors.toList());
        return new Tuple<>(unCheckedNotices, excuteResult);
    }

    private String getLockKey(String taskId) {
        return "kd.fi.gl." + taskId;
    }
}
