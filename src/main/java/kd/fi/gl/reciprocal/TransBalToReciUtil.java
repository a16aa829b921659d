/*
 * Compares an account's reciprocal opening balance (the sum of its opening items, gl_initacccurrent,
 * of all its versions) with its ledger balance at the start of the period (t_gl_balance, local
 * currency); the message names both when they differ.
 */
package kd.fi.gl.reciprocal;

import java.math.BigDecimal;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.gl.accsys.AccountBookInfo;

public class TransBalToReciUtil {

    /** "" when the balances agree. */
    public String compareBalanceWithReciprocal(DynamicObject account, Long periodId, AccountBookInfo book) {
        Object[] params = {book.getOrgId(), book.getBookTypeId(), account.getLong("masterid")};
        BigDecimal reciprocal = sum("select sum(i.famount) from t_gl_initacccurrent i join t_bd_account a on a.fid = i.faccountid"
                + " where i.forgid = ? and i.fbooktypeid = ? and a.fmasterid = ?", params);
        BigDecimal ledger = sum("select sum(case when b.fperiodid = ? then b.fbeginlocal else b.fendlocal end) from t_gl_balance b"
                + " join t_bd_account a on a.fid = b.faccountid where b.forgid = ? and b.fbooktypeid = ? and a.fmasterid = ?"
                + " and ((b.fperiodid < ? and b.fendperiodid >= ?) or b.fperiodid = ?)",
                new Object[] {periodId, params[0], params[1], params[2], periodId, periodId, periodId});
        if (reciprocal.compareTo(ledger) == 0) {
            return "";
        }
        return ResManager.loadKDString("科目“%1$s”的往来期初余额%2$s与总账期初余额%3$s不一致，不能结束初始化。", "TransBalToReciUtil_0", "fi-gl-opplugin",
                account.getString("number"), reciprocal.stripTrailingZeros().toPlainString(), ledger.stripTrailingZeros().toPlainString());
    }

    private static BigDecimal sum(String sql, Object[] params) {
        try (DataSet ds = DB.queryDataSet(TransBalToReciUtil.class.getName(), DBRoute.of("gl"), sql, params)) {
            BigDecimal v = ds.next().getBigDecimal(0);
            return v == null ? BigDecimal.ZERO : v;
        }
    }
}
