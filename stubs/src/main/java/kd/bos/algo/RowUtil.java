/*
 * Stand-in for the host platform's row utility. persist turns a row that a data set may reuse
 * into one that can be kept. The stand-in's data sets hand out a new Row over a row array that
 * nothing changes afterwards, so every row is already one that can be kept and is returned as it is.
 */
package kd.bos.algo;

public class RowUtil {

    public static Row persist(Row row) {
        return row;
    }
}
