/*
 * The common assists in use in one org's book of a book type: the n-th common assist of a log key
 * is taken from the entry only where the book carries that many; else it is 0.
 */
package kd.fi.gl.comassist;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.comassist.model.ComAssistTable;

public class ComassistMidTransterModel {

    private final int used;

    public ComassistMidTransterModel(int used) {
        this.used = used;
    }

    /** The values of comassist1..size of a voucher row (aliases comassist<n>). */
    public Long[] values(Row row, int size) {
        Long[] values = new Long[size];
        for (int i = 1; i <= size; i++) {
            values[i - 1] = i <= used ? row.getLong("comassist" + i) : 0L;
        }
        return values;
    }

    /** The values of comassist1..size of a voucher entry. */
    public Long[] values(DynamicObject entry, int size) {
        Long[] values = new Long[size];
        for (int i = 1; i <= size; i++) {
            values[i - 1] = i <= used ? entry.getLong("comassist" + i + "_id") : 0L;
        }
        return values;
    }

    static ComassistMidTransterModel of(Long orgId, Long bookTypeId) {
        return new ComassistMidTransterModel(ComAssistTable.load(orgId, bookTypeId).getCommonAssists().size());
    }
}
