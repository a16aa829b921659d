/* Stand-in for the host platform's bill entity type: a main entity with a bill number and a status field. */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private String billNo;
    private String billStatus;

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return billNo;
    }

    public String getBillStatus() {
        return billStatus;
    }

    void setBillFields(String billNo, String billStatus) {
        this.billNo = billNo;
        this.billStatus = billStatus;
    }
}
