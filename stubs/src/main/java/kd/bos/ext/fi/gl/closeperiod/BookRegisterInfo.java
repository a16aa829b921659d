/* Stand-in for the finance extension's book registration of an application with the close-period framework: the entity it closes and the fields of that entity naming the org, the book type and the current period. */
package kd.bos.ext.fi.gl.closeperiod;

public class BookRegisterInfo {
    private final String closeEntity;
    private final String orgField;
    private final String bookTypeField;
    private final String periodField;

    public BookRegisterInfo(String closeEntity, String orgField, String bookTypeField, String periodField) {
        this.closeEntity = closeEntity;
        this.orgField = orgField;
        this.bookTypeField = bookTypeField;
        this.periodField = periodField;
    }

    public String getCloseEntity() {
        return closeEntity;
    }

    public String getOrgFieldOnCloseEntity() {
        return orgField;
    }

    public String getBookTypeFieldOnCloseEntity() {
        return bookTypeField;
    }

    public String getPeriodFieldOnCloseEntity() {
        return periodField;
    }
}
