/* Stand-in for the accounting platform's (FAH) external-data import parameter: the bills of an entity, the action (I import, D delete) and whether to log it. */
package kd.bos.ext.fi.ai.v2.fah.dto;

import java.util.List;

public class FahExtDataImportMServiceParam {
    private final String sourceSys;
    private final String entityNumber;
    private final String action;
    private final boolean log;
    private final List<Long> srcDataIds;

    public FahExtDataImportMServiceParam(String sourceSys, String entityNumber, String action, boolean log, List<Long> srcDataIds) {
        this.sourceSys = sourceSys;
        this.entityNumber = entityNumber;
        this.action = action;
        this.log = log;
        this.srcDataIds = srcDataIds;
    }

    @Override
    public String toString() {
        return "{sourceSys=" + sourceSys + ", entity=" + entityNumber + ", action=" + action + ", log=" + log + ", ids=" + srcDataIds + "}";
    }
}
