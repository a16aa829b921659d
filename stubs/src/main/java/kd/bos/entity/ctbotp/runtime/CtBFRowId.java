/* Stand-in for a row of a cross-tenant conversion link: the bill's entity and id. */
package kd.bos.entity.ctbotp.runtime;

public class CtBFRowId {
    private final String mainEntityKey;
    private final Long billId;

    public CtBFRowId(String mainEntityKey, Long billId) {
        this.mainEntityKey = mainEntityKey;
        this.billId = billId;
    }

    public String getMainEntityKey() {
        return mainEntityKey;
    }

    public Long getBillId() {
        return billId;
    }
}
