/* Data-set helpers: the rows of a data set as text, read from a copy so the data set itself stays unread. */
package kd.fi.gl.util;

import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public final class DataSetHelper {

    private DataSetHelper() {
    }

    public static String printDataSet(DataSet ds) {
        StringJoiner text = new StringJoiner("\n");
        try (DataSet copy = ds.copy()) {
            for (Row row : copy) {
                text.add(row.toString());
            }
        }
        return text.toString();
    }
}
