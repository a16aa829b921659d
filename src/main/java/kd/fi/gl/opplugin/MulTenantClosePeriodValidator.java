/*
 * Drives period closing on sub-tenants from the main tenant. For each entity whose org maps to
 * another tenant, it resolves the account book's org and book-type numbers and may first ask
 * whether the sub-tenant already closed the preceding period. It then starts an asynchronous
 * closing job through the tenant web API and polls the job result every two seconds, up to a
 * configured count. A failed call, a failed check item reported by the finished job, or a job not
 * finished when the polls are used up, becomes a validation error for the entity; local orgs are
 * skipped.
 */
package kd.fi.gl.opplugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.ext.fi.operation.closeperiod.option.ClosePeriodOption;
import kd.bos.ext.fi.operation.closeperiod.validator.AbstractClosePeriodValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.ctsy.CtsyApiDispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.MulTenantUtil;

/**
 * 跨租户结账校验
 */
public class MulTenantClosePeriodValidator extends AbstractClosePeriodValidator {

    private static final Log LOG = LogFactory.getLog(MulTenantClosePeriodValidator.class);
    private static final String CLOSEPERIOD_URL = "/v2/gl/closing_job";
    private static final String GET_CLOSEPERIOD_RESULT_URL = "/v2/gl/closing_job/result";
    /**
     * Milliseconds to sleep before each result poll; with a poll count of 30, the longest wait per
     * entity is 30 × 2000 ms = 60 s.
     */
    private static final int INTERVAL = 2000;


    @Override
    public void doValidate() {
        //主租户才需要发起跨租户结账
        if (MulTenantUtil.isMainTenant()) {
            //查询总账注册的账簿信息
            BookRegisterInfo bookRegisterInfo = BookRegisterService.queryByBizApp("gl");
            // Target period of the close; its number and period-type number are sent as
            // awaitPeriodNumber and periodTypeNumber for every entity.
            Long reachPeriodId = ClosePeriodOption.getReachPeriodId(getOption());
            DynamicObject periodDyn = QueryServiceHelper.queryOne("bd_period",
                    "id,number,periodtype.number", new QFilter("id", "=", reachPeriodId).toArray());
            String orgProp = bookRegisterInfo.getOrgFieldOnCloseEntity();
            String bookTypeProp = bookRegisterInfo.getBookTypeFieldOnCloseEntity();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject dyn = dataEntity.getDataEntity();
                //1.通过原组织找到对应的租户信息
                long orgId = dyn.getLong(orgProp + ".id");
                CtsyTenant ctsyTenant = MulTenantUtil.getCtsyTenant(orgId);
                //组织是本租户
                if (ctsyTenant == null) {
                    continue;
                }
                //2.查询账簿的组织编码和账簿类型编码
                long bookTypeId = StringUtils.isNotEmpty(bookTypeProp) ?
                        dyn.getLong(bookTypeProp + ".id") : 0;
                QFilter orgIdFilter = new QFilter("org", "=", orgId);
                QFilter bookTypeFilter = new QFilter("bookstype", "=", bookTypeId);
                DynamicObject bookDyn = QueryServiceHelper.queryOne("gl_accountbook",
                        "org.number, bookstype.number",
                        new QFilter[]{orgIdFilter, bookTypeFilter});
                String orgNumber = bookDyn.getString("org.number");
                String booktypeNumber = bookDyn.getString("bookstype.number");
                // The sub-tenant is asked about the preceding period only when one exists; with no
                // previous period, the job is always started.
                DynamicObject previousPeriod = PeriodUtil.getPreviousPeriod(reachPeriodId);
                //判断子租户是否已结账至当前期间，如果已经结账完成，结束校验
                if (previousPeriod != null) {
                    Map<String, Object> checkCloseStateBody = new HashMap<>();
                    checkCloseStateBody.put("orgNumber", orgNumber);
                    checkCloseStateBody.put("bookTypeNumber", booktypeNumber);
                    checkCloseStateBody.put("curPeriodNumber", previousPeriod.getString("number"));
                    Map<String, Object> checkCloseStateResult = (Map<String, Object>) CtsyApiDispatchServiceHelper.
                            invokeWebApi(ctsyTenant.getTenantId(), String.valueOf(ctsyTenant.getAccountId()),
                                    "/v2/gl/checkCloseState", checkCloseStateBody);
                    // Both status and data must be true. This entity is then skipped and the
                    // next entity in the list is processed.
                    if ((Boolean) checkCloseStateResult.get("status") && (Boolean) checkCloseStateResult.get("data")) {
                        LOG.info("Subtenant has closeperioded in current period.");
                        continue;
                    }
                }
                //发起异步调用结账
                Map<String, Object> body = new HashMap<>();
                // The start request carries one org number, plus the book type and the target
                // period, all identified by numbers.
                body.put("orgNumbers", Collections.singleton(orgNumber));
                body.put("bookTypeNumber", booktypeNumber);
                body.put("periodTypeNumber", periodDyn.getString("periodtype.number"));
                body.put("awaitPeriodNumber", periodDyn.getString("number"));
                Map<String, Object> apiResult = (Map<String, Object>) CtsyApiDispatchServiceHelper.
                        invokeWebApi(ctsyTenant.getTenantId(), String.valueOf(ctsyTenant.getAccountId()),
                                CLOSEPERIOD_URL, body);
                String title = ResManager.loadKDString("跨租户结账检查项", "MulTenantClosePeriodValidator_1",
                        GLApp.instance.oppluginModule());
                // On a failed start, the message is recorded both as a plain error and as a
                // close-period error for the org and book type, and validation continues with the
                // next entity.
                if (!(Boolean) apiResult.get("status")) {
                    //接口调用报错，校验不通过
                    addErrorMessage(dataEntity, (String) apiResult.get("message"));
                    addError(dataEntity, orgId, bookTypeId,
                            title,
                            (String) apiResult.get("message"),
                            ErrorLevel.Error);
                    continue;
                }
                //获取异步校验结果
                String jobId = (String) apiResult.get("data");
                Map<String, Object> closePeriodResultBody = new HashMap<>();
                closePeriodResultBody.put("jobId", jobId);
                try {
                    int count = 0;
                    int pollCount = BillParamService.getClosePeriodResultPollCount();
                    // count++ < pollCount runs the body at most pollCount times, e.g. 3 polls for
                    // a count of 3; a count of 0 or less polls nothing. Polls used up without a
                    // finished job leave count above pollCount and add an error below.
                    while (count++ < pollCount) {
                        // The sleep comes before each poll, so even the first result request is
                        // sent 2000 ms after the job is started.
                        Thread.sleep(INTERVAL);
                        Map<String, Object> closePeriodResult = (Map<String, Object>) CtsyApiDispatchServiceHelper
                                .invokeWebApi(ctsyTenant.getTenantId(), String.valueOf(ctsyTenant.getAccountId()), GET_CLOSEPERIOD_RESULT_URL, null, null, closePeriodResultBody);
                        // A failed poll adds one error and stops polling for this entity; the
                        // outer loop then continues with the next entity.
                        if (!(Boolean) closePeriodResult.get("status")) {
                            //接口调用报错，校验不通过
                            addError(dataEntity, orgId, bookTypeId,
                                    title,
                                    (String) closePeriodResult.get("message"),
                                    ErrorLevel.Error);
                            break;
                        }
                        Map<String, Object> data = (Map<String, Object>) closePeriodResult.get("data");
                        //结账是否完成
                        if ((Boolean) data.get("finish")) {
                            List<Map<String, Object>> results = (List<Map<String, Object>>) data.get("results");
                            // Only the first entry of results is examined, and the start request
                            // named a single org.
                            String state = (String) results.get(0).get("state");
                            StringBuilder errorMsg = new StringBuilder();
                            //状态为异常的结账校验项个数
                            int failCount = 0;
                            // Item results are examined only when that state equals "2"; any other
                            // state ends polling without adding an error.
                            if (Objects.equals(state, "2")) {
                                List<Map<String, Object>> itemResults = (List<Map<String, Object>>) results.get(0).get("itemResults");
                                for (Map<String, Object> itemResult : itemResults) {
                                    // Only items whose state is "0" are counted and listed.
                                    if (!Objects.equals(itemResult.get("state"), "0")) {
                                        continue;
                                    }
                                    //进行拼接
                                    String prefix = ++failCount == 1 ? failCount + "" : "\t" + failCount;
                                    if (Objects.isNull(itemResult.get("result"))) {
                                        errorMsg.append(prefix).append("，").append(itemResult.get("item"));
                                    } else {
                                        errorMsg.append(prefix).append("，").append(itemResult.get("item")).append("：").append(itemResult.get("result"));
                                    }
                                }
                                // The message reports the total number of item results, the failed
                                // count and the joined list, e.g. 5 checked and 2 failing.
                                if (failCount > 0) {
                                    //需要阻断结账,添加校验失败的错误
                                    String tenantName = MulTenantUtil.getTenantName(ctsyTenant.getTenantId(), String.valueOf(ctsyTenant.getAccountId()));
                                    String errorInfo = ResManager.loadKDString("租户（名称：%1$s）结账失败：共检查%2$s项内容，以下%3$s项有问题：%4$s", "MulTenantClosePeriodValidator_0", GLApp.instance.oppluginModule(),
                                            tenantName, itemResults.size(), failCount, errorMsg.toString());
                                    addError(dataEntity, orgId, bookTypeId,
                                            title,
                                            errorInfo, ErrorLevel.Error);
                                }
                            }
                            //拿到结果，退出循环
                            break;
                        }
                    }
                    if (count > pollCount) {
                        addError(dataEntity, orgId, bookTypeId, title,
                                ResManager.loadKDString("子租户结账未在等待时间内完成，请稍后重试。", "MulTenantClosePeriodValidator_2",
                                        GLApp.instance.oppluginModule()), ErrorLevel.Error);
                    }
                } catch (Exception e) {
                    // Any exception during polling, including an interrupted sleep or a failed
                    // cast of the response, is logged and rethrown as a system error, which aborts
                    // the validation.
                    LOG.error(e.getMessage(), e);
                    throw new KDException(e, BosErrorCode.systemError);
                }
            }
        }

    }

    /**
     * Delegates unchanged to the base class.
     */
    @Override
    protected void addErrorMessage(ExtendedDataEntity dataEntity, String content) {
        super.addErrorMessage(dataEntity, content);
    }

    /**
     * Delegates unchanged to the base class.
     */
    @Override
    protected void addFlatError(ExtendedDataEntity dataEntity, long orgId, long bookTypeId,
                                String message) {
        super.addFlatError(dataEntity, orgId, bookTypeId, message);
    }
}
