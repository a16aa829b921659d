/*
 * Stand-in for the finance extension's close-period framework, run with an application's close
 * operation before the application's own plug-ins. It reads the application's book registration
 * (BookRegisterService), sets the period the books reach (ClosePeriodOption) when the caller gave
 * none: the period after the first book's current period; holds each book's close lock
 * (ClosePeriodLockService) from before the transaction to the end of the operation, so that the
 * operations that share it wait outside; and at the end of the transaction moves each book's
 * current period to the next period of its period type and records who closed which period
 * (gl_closestate, optype 1).
 */
package kd.bos.ext.fi.operation.closeperiod;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.ext.fi.lock.ShareLockResult;
import kd.bos.ext.fi.operation.closeperiod.lock.ClosePeriodLockService;
import kd.bos.ext.fi.operation.closeperiod.option.ClosePeriodOption;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ClosePeriodServicePlugIn extends AbstractOperationServicePlugIn {
    private final List<ShareLockResult> locks = new ArrayList<>();

    private BookRegisterInfo book() {
        return BookRegisterService.queryByBizApp(billEntityType.getAppId());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        if (ClosePeriodOption.getReachPeriodId(getOption()) == null && e.getDataEntities().length > 0) {
            DynamicObject next = nextPeriod(e.getDataEntities()[0].getLong(book().getPeriodFieldOnCloseEntity()));
            if (next != null) {
                getOption().setVariableValue(ClosePeriodOption.REACH_PERIOD, String.valueOf(next.getLong("id")));
            }
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        BookRegisterInfo book = book();
        for (DynamicObject o : e.getDataEntities()) {
            ShareLockResult lock = ClosePeriodLockService.lock(billEntityType.getAppId(),
                    o.getLong(book.getOrgFieldOnCloseEntity()), o.getLong(book.getBookTypeFieldOnCloseEntity()));
            if (!lock.isLocked()) {
                e.setCancel(true);
                e.setCancelMessage("the book " + o.getString("number") + " is in use by another operation, try closing later");
                return;
            }
            locks.add(lock);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        BookRegisterInfo book = book();
        String periodField = book.getPeriodFieldOnCloseEntity();
        List<DynamicObject> states = new ArrayList<>();
        for (DynamicObject o : e.getDataEntities()) {
            DynamicObject next = nextPeriod(o.getLong(periodField));
            if (next == null) {
                throw new KDBizException("no period follows the current period of the book " + o.getString("number"));
            }
            DynamicObject state = BusinessDataServiceHelper.newDynamicObject("gl_closestate");
            state.set("company", o.getLong(book.getOrgFieldOnCloseEntity()));
            state.set("period", o.getLong(periodField));
            state.set("subsysformnum", book.getCloseEntity());
            state.set("accountbooks", String.valueOf(o.getPkValue()));
            state.set("closedate", new Date());
            state.set("closestate", "1");
            state.set("optype", "1");
            state.set("closeuser", RequestContext.get().getUserId());
            states.add(state);
            o.set(periodField, next.getLong("id"));
        }
        Orm.save(e.getDataEntities());
        Orm.save(states.toArray(new DynamicObject[0]));
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        locks.forEach(ShareLockResult::close);
        locks.clear();
    }

    /** The first period of the period's type after it, or null. */
    private static DynamicObject nextPeriod(long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "periodtype", new QFilter("id", "=", periodId).toArray());
        if (period == null) {
            return null;
        }
        return QueryServiceHelper.query("bd_period", "id", new QFilter[]{new QFilter("periodtype", "=", period.getLong("periodtype")),
                new QFilter("id", ">", periodId)}, "id").stream().findFirst().orElse(null);
    }
}
