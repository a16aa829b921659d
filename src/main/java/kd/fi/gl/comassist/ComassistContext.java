/*
 * The common assists in use per org and book type, for the vouchers whose logs are being built.
 */
package kd.fi.gl.comassist;

import java.util.Map;
import java.util.Set;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.fi.gl.comassist.model.ComAssistTable;

public class ComassistContext {

    private final Table<Long, Long, ComassistMidTransterModel> tables = HashBasedTable.create();
    private final int size = ComAssistTable.getMaxCommonAssistKeys().size();

    /** data: per org and book type, the common-assist values seen in each dimension. */
    public void init(Table<Long, Long, Map<Integer, Set<Long>>> data) {
        data.cellSet().forEach(c -> tables.put(c.getRowKey(), c.getColumnKey(),
                ComassistMidTransterModel.of(c.getRowKey(), c.getColumnKey(), size)));
    }

    public ComassistMidTransterModel getComassistTable(Long orgId, Long bookTypeId) {
        ComassistMidTransterModel model = tables.get(orgId, bookTypeId);
        return model == null ? new ComassistMidTransterModel(0, size) : model;
    }
}
