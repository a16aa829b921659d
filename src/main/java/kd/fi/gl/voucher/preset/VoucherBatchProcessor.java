/*
 * Buffers SQL parameter rows for voucher header and voucher entry updates and writes them in
 * batches on the "gl" route. Entry rows are staged per voucher until addVoucherParam is called for
 * that voucher, which moves them into the flush list together with the header row. processing
 * flushes when either list reaches the batch size. endProcess moves any entries still staged and
 * writes what remains, so it must be called once at the end or the last partial batch is never
 * written.
 */
package kd.fi.gl.voucher.preset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.CollectionUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.bd.util.TimerFactory;

/**
 * 数据库批量操作处理器
 *
 */
 class VoucherBatchProcessor {
    /**
     * Parameter order must match the placeholders: eight cash flow values first, then the entry id
     * last.
     */
    private static final String ENTRY_UPDATE_SQL = "update t_gl_voucherentry set fmaincfitemid=?,fmaincfamount=?,fmaincforiamount=?,fsuppcfitemid=?,fsuppcfamount=?,fsuppcforiamount=?,fmaincfcurrencyid=?,fmaincfassgrpid=? where fentryid=?";
    /**
     * Three parameters: main status, supplementary status, then voucher id.
     */
    private static final String VOUCHER_UPDATE_SQL = "update t_gl_voucher set fmainstatus=?,fsuppstatus=?, fmodifytime = now() where fid=?";

    private final List<Object[]> voucherEntryUpdateParamList;
    private final List<Object[]> voucherUpdateParamList;
    /**
     * 凭证id->update param
     */
    private final Map<Long, List<Object[]>> tempVoucherEntryUpdateParamMap;

    /**
     * Ids of vouchers in the current batch, used only for the sharding hint and cleared with each
     * flush.
     */
    private final List<Long> voucherIdList;
    private final int batchSize;

    private final TimerFactory.Timer timer;


    private VoucherBatchProcessor(int batchSize) {
        this.batchSize = batchSize;
        voucherEntryUpdateParamList = new ArrayList<>(batchSize);
        voucherUpdateParamList = new ArrayList<>(batchSize);
        tempVoucherEntryUpdateParamMap = new HashMap<>(8);
        voucherIdList = new ArrayList<>(batchSize);
        timer = TimerFactory.getTimer(this.getClass());
    }

    protected static VoucherBatchProcessor create(int batchSize) {
        return new VoucherBatchProcessor(batchSize);
    }

    /**
     * 达到批量大小时执行批量更新
     */
    protected void processing() {
        // Either list reaching the size triggers a flush. With size 1000, one voucher with 1200
        // entries moves all 1200 rows at once, so a single flush can exceed the size.
        if (voucherUpdateParamList.size() >= this.batchSize
                || voucherEntryUpdateParamList.size() >= this.batchSize) {
            timer.time("VoucherBatchProcessor_doCurrentBatchUpdate start");
            doCurrentBatchUpdate();
            timer.time("VoucherBatchProcessor_doCurrentBatchUpdate end");
        }
    }

    protected void endProcess(){
        // Staged entries whose voucher header never arrived are written here without a header
        // update, and their voucher ids are not in the hint list.
        tempVoucherEntryUpdateParamMap.values().forEach(this.voucherEntryUpdateParamList::addAll);
        tempVoucherEntryUpdateParamMap.clear();
        doCurrentBatchUpdate();
    }

    /**
     * 执行当前批量更新数据
     */
    private void doCurrentBatchUpdate() {
        DBRoute dbRoute = DBRoute.of("gl");
        // The hint scopes the sharded routing of t_gl_voucher to the voucher ids collected in this
        // batch; it closes before the lists are cleared.
        try (ShardingHintContext hintContext = ShardingHintContext.createAndSet("t_gl_voucher",
                new HintCondition[]{new HintCondition("fid", FilterType.in_range, voucherIdList)})) {
            if (CollectionUtils.isNotEmpty(voucherUpdateParamList)) {
                // Header rows are written before entry rows within the same hint scope.
                DB.executeBatch(dbRoute, VOUCHER_UPDATE_SQL, voucherUpdateParamList);
            }
            if (CollectionUtils.isNotEmpty(voucherEntryUpdateParamList)) {
                DB.executeBatch(dbRoute, ENTRY_UPDATE_SQL, voucherEntryUpdateParamList);
            }
        }
        // Clearing runs only after both batches return; if executeBatch throws, the buffered rows
        // stay in the lists.
        voucherEntryUpdateParamList.clear();
        voucherUpdateParamList.clear();
        voucherIdList.clear();
    }

    /**
     * 添加分录更新参数
     *
     * @param voucherId   凭证id
     * @param param 分录更新参数
     */
    protected void addEntryParam(long voucherId, Object[] param) {
        List<Object[]> list = tempVoucherEntryUpdateParamMap.computeIfAbsent(voucherId, k -> new ArrayList<>(10));
        list.add(param);
    }

    /**
     * 添加凭证更新参数
     *
     * @param voucherId   凭证id
     * @param param 凭证更新参数
     */
    protected void addVoucherParam(long voucherId, Object[] param) {
        // Each call appends the id and a header row, so two calls for one voucher give two header
        // updates.
        this.voucherIdList.add(voucherId);
        this.voucherUpdateParamList.add(param);
        // 同时更新临时的分录更新参数
        List<Object[]> remove = tempVoucherEntryUpdateParamMap.remove(voucherId);
        if (remove != null){
            this.voucherEntryUpdateParamList.addAll(remove);
        }
    }
}
