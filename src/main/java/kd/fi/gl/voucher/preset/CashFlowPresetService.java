/*
 * Presets cash flow data for a batch of vouchers. The ids are filtered and de-duplicated, then all
 * entry rows of those vouchers are read in one query ordered by voucher id. Each row is handed,
 * together with its voucher header, to a BatchPresetProcessor created from the parameter. Because
 * rows arrive grouped by id, one VoucherHead is built per voucher and reused for all of its entry
 * rows, and endProcess is called once after the last row.
 */
package kd.fi.gl.voucher.preset;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.service.voucher.TempVoucherCFService;
import kd.fi.gl.voucher.dtxservice.VoucherPresetParm;

public  class CashFlowPresetService {
    /**
     * 凭证查询字段
     */
  private static final String VOUCHER_SELECT_FIELDS = "id,org,booktype,period,mainstatus,suppstatus,entries.id entryid,entries.account," +
            "entries.account.iscash,entries.account.isbank,entries.account.iscashequivalent,entries.account.accounttype,entries.assgrp,entries.assgrp.value,entries.currency," +
            "entries.creditlocal,entries.creditori,entries.debitlocal,entries.debitori,entries.maincfcurrency,entries.maincforiamount,entries.suppcforiamount," +
            "entries.maincfitem,entries.maincfamount,entries.maincfassgrp,entries.suppcfitem,entries.suppcfamount,entries.account.longnumber,entries.entrydc,"+
            "entries.account.accounttable";
    /**
     * 批量处理凭证预置现金流量的批量大小
     */
    private static final int BATCH_PRESET_SIZE = 1000;

    public static void batchPreset(VoucherPresetParm param) {
        Set<Long> voucherIds = param.getVoucherIds();
        // A null or empty id set means nothing to do, so no query runs and no processor is
        // created.
        if (CollectionUtils.isEmpty(voucherIds)) {
            return;
        }
        List<Long> voucherIdList = distinctIdColl(voucherIds);
        // Reached when every id was null or not positive, e.g. {0, -5}. The original id set is
        // still passed to TempVoucherCFService with the parameter's maps, and no voucher query
        // runs.
        if (CollectionUtils.isEmpty(voucherIdList)) {
            TempVoucherCFService.updateOrInsert(param.getVoucherIds(),param.getvId2orgId(),param.getVoucher2Cashflow());
            return;
        }
        // 查询需要处理的凭证数据
        try (DataSet voucherDataSet = queryVoucherDataSet(voucherIdList)) {
            // 创建批量处理器
            BatchPresetProcessor batchPresetProcessor =  BatchPresetProcessor.create(BATCH_PRESET_SIZE, param);
            // 上一个凭证头
            VoucherHead lastVoucherHead = null;
            // 数据集逐行处理
            for (Row row : voucherDataSet) {
                // 持久化当前行
                Row persist = RowUtil.persist(row);
                // 获取凭证id
                Long id = persist.getLong("id");
                // The query sorts by id, so a change of id marks the first row of the next
                // voucher; rows with ids 7, 7, 9 build heads for 7 and 9 only. The boxed id is
                // unboxed against the primitive getId, so values are compared, not references.
                if (lastVoucherHead == null || id != lastVoucherHead.getId()) {
                    lastVoucherHead = new VoucherHead(id,
                            persist.getString("mainstatus"),
                            persist.getString("suppstatus"),
                            persist.getLong("org"),
                            persist.getLong("booktype"),
                            persist.getLong("entries.account.accounttable"),
                            persist.getLong("period"));
                }
                batchPresetProcessor.processing(lastVoucherHead, persist);
            }
            // With no rows read no head exists, and endProcess is not called.
            if (lastVoucherHead != null) {
                batchPresetProcessor.endProcess();
            }
        }
    }

    /**
     * 查询凭证数据集
     *
     * @param voucherIdColl 凭证id集合
     */
    private static DataSet queryVoucherDataSet(Collection<Long> voucherIdColl) {
        QFilter idFilter = new QFilter("id", "in", voucherIdColl);
        // Ordering by "id" is what lets batchPreset group entry rows by voucher; every row carries
        // both header and entry fields.
        return QueryServiceHelper.queryDataSet(CashFlowPresetService.class.getName(), "gl_voucher", VOUCHER_SELECT_FIELDS, idFilter.toArray(), "id");
    }

    /**
     * 过滤 <= 0的值，distinct，并转为list
     *
     * @param idColl id集合
     */
    private static List<Long> distinctIdColl(Collection<Long> idColl) {
        // distinct runs before the filter and the list keeps first-seen order, e.g. [3, null, 3,
        // 0, 8] becomes [3, 8].
        return idColl.stream()
                .distinct()
                .filter(x -> x != null && x > 0)
                .collect(Collectors.toList());
    }
}
