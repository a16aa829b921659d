/*
 * The check of one notice entity: the unchecked notices handed in (of the executing org, when one
 * is given) go through the chain of check units; those the units mark get check status "1" and
 * are returned, including notices a unit added to the check.
 */
package kd.fi.gl.checkstatus.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.checkstatus.checkinfo.AbstractNotice;
import kd.fi.gl.checkstatus.checkinfo.NoticeCheckContext;
import kd.fi.gl.checkstatus.unit.AbstractNoticeCheckLogicUnit;
import kd.fi.gl.checkstatus.unit.VoucherAgainstCheckLogicUnit;

public abstract class AbstractNoticeCheckService {
    private final String entityName;

    protected AbstractNoticeCheckService(String entityName) {
        this.entityName = entityName;
    }

    protected abstract AbstractNotice toNotice(DynamicObject notice);

    /** The fields the check reads beyond the notice's common ones. */
    protected abstract List<String> getFieldKeys();

    protected List<AbstractNoticeCheckLogicUnit> getLogicUnits() {
        return Collections.singletonList(new VoucherAgainstCheckLogicUnit());
    }

    public List<DynamicObject> excute(DynamicObject[] notices, String checkType, long org) {
        List<AbstractNotice> ready = new ArrayList<>(notices.length);
        for (DynamicObject notice : notices) {
            if ("0".equals(notice.getString("checkstatus")) && (org == 0L || notice.getLong("org_id") == org)) {
                ready.add(toNotice(notice));
            }
        }
        NoticeCheckContext context = new NoticeCheckContext(entityName, checkType, ready);
        if (!ready.isEmpty()) {
            getLogicUnits().forEach(unit -> unit.check(context));
        }
        List<DynamicObject> checked = new ArrayList<>();
        for (AbstractNotice notice : context.getReadyCheckDatas()) {
            if (notice.isChecked()) {
                notice.getDataEntity().set("checkstatus", "1");
                checked.add(notice.getDataEntity());
            }
        }
        return checked;
    }
}
