/*
 * Helpers of closing and reopening a period: the periods opened again, a period of another
 * period type matched to a book's own, period order (by id within a period type, as the balances
 * keep it), and the batch log of a book's close or reopen.
 */
package kd.fi.gl.closeperiod;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.GLUtil;

import java.util.Collections;

public class ClosePeriodUtils {

    /** True when the period was opened again for the org's book type (a gl_openedperiod row). */
    public static boolean isHistoryOpenedPeriod(long orgId, long bookTypeId, long periodId) {
        return GLUtil.getOpenPeriod(orgId, bookTypeId).contains(periodId);
    }

    /**
     * The period of the org's book (of the type) that holds the given period's begin date: the
     * period itself when the book uses its period type; 0 when the book's period type has none.
     */
    public static long getSelfPeriodIdByPeriodId(Long periodId, long bookTypeId, long orgId) {
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        DynamicObject period = getPeriod(periodId, "periodtype,begindate");
        if (book == null || period == null || book.getPeriodTypeId() == period.getLong("periodtype")) {
            return periodId;
        }
        DynamicObject own = PeriodUtil.getPeriodByDate(period.getDate("begindate"), book.getPeriodTypeId(), false);
        return own == null ? 0L : own.getLong("id");
    }

    /** Below 0 when the first period comes before the second, 0 when they are the same. */
    public static int comparePeriod(long periodId, long otherPeriodId) {
        return Long.compare(periodId, otherPeriodId);
    }

    public static DynamicObject getPeriod(long periodId, String fields) {
        return PeriodUtil.getPeriod(periodId, fields);
    }

    /** One operation log entry of the book's org: the operation's name, its description filled with the parameters, the keyword. */
    public static void addBatchLog(boolean success, String keyWord, String opKey, MultiLangEnumBridge opName,
            MultiLangEnumBridge opDesc, long orgId, String[] params) {
        OpLogAppInfo log = new OpLogAppInfo();
        log.setBizAppID("gl");
        log.setBizObjID("gl_accountbook");
        log.setOpName(opKey, opName);
        log.setOpDescription(String.format(opDesc.loadKDString(), (Object[]) params));
        log.setModifyContentTag(keyWord);
        log.setOpTime(TimeServiceHelper.now());
        log.setOrgID(orgId);
        log.setUserID(RequestContext.get().getCurrUserId());
        LogServiceHelper.addBatchLog(Collections.singletonList(log));
    }
}
