/* Stand-in for the host platform's application log entry: who did which operation on which object, when and where. */
package kd.bos.log.api;

import java.util.Date;

public class AppLogInfo {
    protected String bizAppID;
    protected String bizObjID;
    protected String opName;
    protected String opDescription;
    protected Date opTime;
    protected Long orgID;
    protected Long userID;
    protected String clientIP;
    protected String clientType;

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public void setOrgID(Long orgID) {
        this.orgID = orgID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    @Override
    public String toString() {
        return bizAppID + "/" + bizObjID + " " + opName + " org " + orgID + " user " + userID + ": " + opDescription;
    }
}
