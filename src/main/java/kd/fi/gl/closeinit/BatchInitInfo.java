/*
 * A batch of opening balances (rows of gl_initbalance) turned into the book's balances at its start
 * period: per combination (account, account table, currency, assist group, measure unit, common
 * assists) the begin balance, debit less credit, in original and local currency and in quantity,
 * then the year's debits and credits so far (original, local). Rows of one combination sum up.
 */
package kd.fi.gl.closeinit;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;

public class BatchInitInfo {
    private static final String[] DIMS = {"account", "accounttable", "currency", "assgrp", "measureunit"};
    private static final int COM_ASSISTS = 2;

    protected final int assistSize;
    private final Map<List<Object>, BigDecimal[]> initBal = new LinkedHashMap<>();
    private long periodId;

    public BatchInitInfo(int assistSize, Collection<LocalCurrencyConfigVO> localCurs) {
        this.assistSize = assistSize;
    }

    public void add(Row row, long startPeriodId) {
        periodId = startPeriodId;
        BigDecimal[] begin = initBal.computeIfAbsent(Arrays.asList(dims(row)),
                k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO});
        String[] kinds = {"for", "local", "qty"};
        for (int i = 0; i < kinds.length; i++) {
            begin[i] = begin[i].add(amount(row, "begindebit" + kinds[i])).subtract(amount(row, "begincredit" + kinds[i]));
        }
        String[] year = {"yeardebitfor", "yeardebitlocal", "yearcreditfor", "yearcreditlocal"};
        for (int i = 0; i < year.length; i++) {
            begin[3 + i] = begin[3 + i].add(amount(row, year[i]));
        }
    }

    /** The balance dimensions of the row, none null; common assists past the book's are 0. */
    protected Object[] dims(Row row) {
        Object[] dims = new Object[DIMS.length + COM_ASSISTS];
        for (int i = 0; i < dims.length; i++) {
            Long id = i < DIMS.length ? row.getLong(DIMS[i]) : i - DIMS.length < assistSize ? row.getLong("comassist" + (i - DIMS.length + 1)) : null;
            dims[i] = id == null ? 0L : id;
        }
        return dims;
    }

    protected static BigDecimal amount(Row row, String field) {
        BigDecimal v = row.getBigDecimal(field);
        return v == null ? BigDecimal.ZERO : v;
    }

    public Map<List<Object>, BigDecimal[]> getInitBal() {
        return initBal;
    }

    public long getPeriodId() {
        return periodId;
    }
}
