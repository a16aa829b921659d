/* Writes one batch of opening balances into the book's balances (t_gl_balance) at its start period. */
package kd.fi.gl.opplugin.closeinit;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.balcal.CalculatorCFs;
import kd.fi.gl.closeinit.BatchInitInfo;

/**
 * Runs as a Callable, so an exception thrown by initBalance reaches whoever calls get on its
 * Future, wrapped in an ExecutionException, instead of a FALSE result.
 */
public class UpdateBalThread implements Callable<Boolean> {
    private final BatchInitInfo batch;
    private final DynamicObject book;

    public UpdateBalThread(BatchInitInfo batch, DynamicObject book) {
        this.batch = batch;
        this.book = book;
    }

    @Override
    public Boolean call() {
        // Each map entry is one balance: its key list goes in as an array and its amounts array as
        // it stands, with the org and book type read from the book and the period from the batch.
        for (Map.Entry<List<Object>, BigDecimal[]> bal : batch.getInitBal().entrySet()) {
            CalculatorCFs.initBalance(book.getLong("org_id"), book.getLong("bookstype_id"), batch.getPeriodId(), bal.getKey().toArray(),
                    bal.getValue());
        }
        // TRUE is the only value returned; a failed entry throws instead, leaving later entries
        // unwritten.
        return Boolean.TRUE;
    }
}
