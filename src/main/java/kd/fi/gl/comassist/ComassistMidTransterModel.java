/*
 * The common assists in use in one org's book of a book type: a log key carries size common
 * assists (the most that any book carries), the n-th taken from the entry only where the book
 * carries that many; else it is 0.
 */
package kd.fi.gl.comassist;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.comassist.model.ComAssistTable;

public class ComassistMidTransterModel {

    private final int used;
    private final int size;

    public ComassistMidTransterModel(int used, int size) {
        this.used = used;
        this.size = size;
    }

    /** The values of comassist1..size of a voucher row (aliases comassist<n>). */
    public Long[] values(Row row) {
        Long[] values = new Long[size];
        for (int i = 1; i <= size; i++) {
            values[i - 1] = i <= used ? row.getLong("comassist" + i) : 0L;
        }
        return values;
    }

    /** The values of comassist1..size of a voucher entry. */
    public Long[] values(DynamicObject entry) {
        Long[] values = new Long[size];
        for (int i = 1; i <= size; i++) {
            values[i - 1] = i <= used ? entry.getLong("comassist" + i + "_id") : 0L;
        }
        return values;
    }

    static ComassistMidTransterModel of(Long orgId, Long bookTypeId, int size) {
        return new ComassistMidTransterModel(ComAssistTable.load(orgId, bookTypeId).getCommonAssists().size(), size);
    }
}
