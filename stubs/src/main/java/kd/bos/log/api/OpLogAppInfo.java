/* Stand-in for the host platform's operation log entry: an application log entry named by its operation key and text. */
package kd.bos.log.api;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo extends AppLogInfo {
    private String modifyContentTag;

    public void setOpName(String operationKey, MultiLangEnumBridge name) {
        this.opName = operationKey + " " + name.loadKDString();
    }

    public void setModifyContentTag(String modifyContentTag) {
        this.modifyContentTag = modifyContentTag;
    }
}
