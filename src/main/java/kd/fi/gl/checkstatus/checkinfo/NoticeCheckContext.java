/* One run of the notice check: the notice entity, the check type and the notices ready to check, which units may add to. */
package kd.fi.gl.checkstatus.checkinfo;

import java.util.List;

public class NoticeCheckContext {
    private final String entityName;
    private final String checkType;
    private final List<AbstractNotice> readyCheckDatas;

    public NoticeCheckContext(String entityName, String checkType, List<AbstractNotice> readyCheckDatas) {
        this.entityName = entityName;
        this.checkType = checkType;
        this.readyCheckDatas = readyCheckDatas;
    }

    public String getEntityName() {
        return entityName;
    }

    /** checktype_auto or checktype_semi_auto. */
    public String getCheckType() {
        return checkType;
    }

    public List<AbstractNotice> getReadyCheckDatas() {
        return readyCheckDatas;
    }
}
