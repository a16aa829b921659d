/* Stand-in for the finance base-data balance adapter: the entity that holds the account balances asked for; here there is one, gl_balance. */
package kd.fi.bd.service.balance;

import kd.bos.orm.query.QFilter;

public class BalanceEntityAdapter {

    public static String getBalanceEntity(String selectFields, QFilter[] filters) {
        return "gl_balance";
    }
}
