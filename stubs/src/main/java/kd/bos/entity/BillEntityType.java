/* Stand-in for the host platform's bill entity type: a main entity with a bill number. */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private String billNo;

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return billNo;
    }

    void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
