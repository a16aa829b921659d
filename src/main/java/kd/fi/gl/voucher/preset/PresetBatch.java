/*
 * One batch of voucher entry rows for cash-flow presetting. Rows join while the batch holds fewer
 * than its size and belong to the same org, account table and period as the batch's first voucher
 * (its group), since preset items are looked up once per batch for that group. Alongside the rows
 * it keeps the preset requests per entry, the heads of the vouchers whose rows are complete (a
 * voucher's head is uploaded when the next voucher starts, or at the end), and the head of the
 * voucher being read, whose rows may still go on in the next batch.
 */
package kd.fi.gl.voucher.preset;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;

class PresetBatch {
    private final int batchSize;
    private final List<Row> processRowList;
    private final Table<Long, PresetType, PresetCashFlowItemParam> paramTable = HashBasedTable.create();
    private final Map<Long, VoucherHead> processVoucherHeadMap = new LinkedHashMap<>();
    private VoucherHead lastVoucherHead;
    /** The head whose org, account table and period every row of the batch shares; null while the batch is empty. */
    private VoucherHead batchGroup;

    private PresetBatch(int batchSize) {
        this.batchSize = batchSize;
        this.processRowList = new ArrayList<>(batchSize);
    }

    static PresetBatch create(int batchSize) {
        return new PresetBatch(batchSize);
    }

    /**
     * True when the row's voucher is not the one being read: the voucher read so far is then
     * complete and its head is uploaded, and the given head becomes the one being read.
     */
    boolean nextVoucher(VoucherHead voucherHead) {
        if (lastVoucherHead != null && lastVoucherHead.getId() == voucherHead.getId()) {
            return false;
        }
        uploadLastVoucher();
        lastVoucherHead = voucherHead;
        return true;
    }

    /** Adds the row unless the batch is full or the row's voucher is of another group; false when it was not added. */
    boolean tryAddRow(VoucherHead voucherHead, Row row) {
        if (processRowList.size() >= batchSize) {
            return false;
        }
        if (batchGroup == null) {
            batchGroup = voucherHead;
        } else if (!sameGroup(batchGroup, voucherHead)) {
            return false;
        }
        processRowList.add(row);
        return true;
    }

    /** Adds the row to a batch just reset, whose group is the voucher being read. */
    void addRow(Row row) {
        processRowList.add(row);
    }

    /** Empties the batch; the voucher being read is kept and gives the group of the next rows. */
    void reset() {
        processRowList.clear();
        paramTable.clear();
        processVoucherHeadMap.clear();
        batchGroup = lastVoucherHead;
    }

    /** Uploads the head of the voucher being read, whose rows are all in. */
    void uploadLastVoucher() {
        if (lastVoucherHead != null) {
            processVoucherHeadMap.put(lastVoucherHead.getId(), lastVoucherHead);
        }
    }

    Table<Long, PresetType, PresetCashFlowItemParam> getParamTable() {
        return paramTable;
    }

    List<Row> getProcessRowList() {
        return processRowList;
    }

    Map<Long, VoucherHead> getProcessVoucherHeadMap() {
        return processVoucherHeadMap;
    }

    VoucherHead getLastVoucherHead() {
        return lastVoucherHead;
    }

    VoucherHead getBatchGroup() {
        return batchGroup;
    }

    private static boolean sameGroup(VoucherHead a, VoucherHead b) {
        return a.getOrgId() == b.getOrgId() && a.getAccTabId() == b.getAccTabId() && a.getPeriodId() == b.getPeriodId();
    }
}
