/* Stand-in for the host platform's row metadata: the field names of a data set. */
package kd.bos.algo;

import java.util.HashMap;
import java.util.Map;

public class RowMeta {
    private final String[] names;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(String[] names) {
        this.names = names;
        for (int i = names.length - 1; i >= 0; i--) {
            index.put(names[i].toLowerCase(), i);
        }
    }

    public String[] getFieldNames() {
        return names;
    }

    int indexOf(String field) {
        Integer i = index.get(field.toLowerCase());
        if (i == null) {
            throw new IllegalArgumentException("data set has no field " + field);
        }
        return i;
    }
}
