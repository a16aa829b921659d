/*
 * Recomputes each voucher's print type as a bit mask after the operation transaction. One query
 * sets bit 1 when any entry's currency differs from the voucher's local currency, another sets bit
 * 2 when any entry has a non-zero quantity, and the combined value is batch-written to fprinttype
 * for every voucher in the operation.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public class VoucherPrintTypeUpdateOp  extends AbstractOperationServicePlugIn {
    /**
     * The flags are distinct bits, 1 and 2, so a voucher with both foreign currency and quantity
     * ends with 3.
     */
    private static final int typeForeignCurrency = 1;
    private static final int typeQuantity = 1<<1;

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e){
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> voucherIdSet = Arrays.stream(dataEntities).map(x->x.getLong("id")).collect(Collectors.toSet());
        //voucherIdSet如果为空时，SqlBuilder-> appendIn方法不能为空，否则会报错
        if(voucherIdSet.isEmpty()){
            return;
        }
        // Only vouchers matched by at least one query get an entry here, and all others later take
        // the default 0.
        Map<Long, Integer> params = new HashMap<>(voucherIdSet.size());
        SqlBuilder foreignCurrencySql = new SqlBuilder();
        foreignCurrencySql.append("select fid from t_gl_voucher a where exists (select 1 from t_gl_voucherentry where fid = a.fid and fcurrencyid <> a.floccurrency)");
        foreignCurrencySql.appendIn("and fid", voucherIdSet.toArray());
        try(DataSet dataSet = DB.queryDataSet(getClass().getName(), DBRoute.of("gl"), foreignCurrencySql)){
            for (Row row : dataSet) {
                // compute ORs the flag into any existing value, so the order of the two queries
                // does not change the result.
                params.compute(row.getLong(0), (k,v)->{
                    if(v == null){
                        return typeForeignCurrency;
                    }
                    return v | typeForeignCurrency;
                });
            }
        }
        SqlBuilder quantitySql = new SqlBuilder();
        quantitySql.append("select fid from t_gl_voucher a where exists (select 1 from t_gl_voucherentry where fid = a.fid and fquantity <> 0)");
        quantitySql.appendIn("and fid", voucherIdSet.toArray());
        try(DataSet dataSet = DB.queryDataSet(getClass().getName(), DBRoute.of("gl"), quantitySql)){
            for (Row row : dataSet) {
                params.compute(row.getLong(0), (k,v)->{
                    if(v == null){
                        return typeQuantity;
                    }
                    return v | typeQuantity;
                });
            }
        }
        // Every voucher in the operation gets an update row, so one that matches neither query is
        // reset to "0". The mask is passed as a string, so for example voucher 7 with both flags
        // gets {"3", 7}.
        List<Object[]> updateParams = voucherIdSet.stream().map(x -> new Object[]{params.getOrDefault(x, 0).toString(), x}).collect(Collectors.toList());
        DB.executeBatch(DBRoute.of("fi"), "update t_gl_voucher set fprinttype = ? where fid = ?", updateParams);
    }
}
