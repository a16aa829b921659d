/* Stand-in for the intelligent-accounting module's schema operation: the business entity it runs on and its data filter. */
package kd.fi.iep.info;

import kd.bos.orm.query.QFilter;

public class IntellExceOperInfo {
    private final String bussiness;
    private final QFilter datafilter;

    public IntellExceOperInfo(String bussiness, QFilter datafilter) {
        this.bussiness = bussiness;
        this.datafilter = datafilter;
    }

    public String getBussiness() {
        return bussiness;
    }

    public QFilter getDatafilter() {
        return datafilter;
    }
}
