/* Account filters of the general ledger: the cash accounts (cash, bank or cash-equivalent accounts, GLUtil.isCashAcct). */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class AccountUtils {

    private AccountUtils() {
    }

    /** A filter on the accounts (bd_accountview) that keeps the cash accounts. */
    public static QFilter buildCashAccountQFilter() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "id,iscash,isbank,iscashequivalent", null)) {
            if (GLUtil.isCashAcct(account)) {
                ids.add(account.getLong("id"));
            }
        }
        return new QFilter("id", "in", ids);
    }
}
