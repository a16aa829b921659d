/* Builds the filters of a query one condition after another; all of them must hold (the finance base module's builder under the ledger's name). */
package kd.fi.gl.util;

public class QFBuilder extends kd.fi.bd.util.QFBuilder {

    @Override
    public QFBuilder add(String property, String cp, Object value) {
        super.add(property, cp, value);
        return this;
    }
}
