/*
 * Stand-in for the host platform's join of two data sets: rows of the left set with the rows of
 * the right set whose "on" fields are equal (a left join keeps unmatched left rows, with nulls);
 * select names the fields of each side, "field alias" renames one.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        List<Row> rights = new ArrayList<>();
        right.forEach(rights::add);
        String[] names = new String[leftFields.length + rightFields.length];
        for (int i = 0; i < names.length; i++) {
            String f = i < leftFields.length ? leftFields[i] : rightFields[i - leftFields.length];
            names[i] = f.trim().contains(" ") ? f.trim().substring(f.trim().lastIndexOf(' ') + 1) : f.trim();
        }
        List<Object[]> rows = new ArrayList<>();
        for (Row l : left) {
            boolean matched = false;
            for (Row r : rights) {
                if (on.stream().allMatch(o -> Objects.equals(l.get(o[0]), r.get(o[1])))) {
                    rows.add(values(l, r));
                    matched = true;
                }
            }
            if (!matched && type == JoinType.LEFT) {
                rows.add(values(l, null));
            }
        }
        return new DataSet(names, rows);
    }

    private Object[] values(Row l, Row r) {
        Object[] v = new Object[leftFields.length + rightFields.length];
        for (int i = 0; i < leftFields.length; i++) {
            v[i] = l.get(leftFields[i].trim().split(" ")[0]);
        }
        for (int i = 0; i < rightFields.length; i++) {
            v[leftFields.length + i] = r == null ? null : r.get(rightFields[i].trim().split(" ")[0]);
        }
        return v;
    }
}
