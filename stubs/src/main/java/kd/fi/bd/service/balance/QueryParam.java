/* Stand-in for the finance base-data balance query's options: leaf accounts only, and a filter on the accounts. */
package kd.fi.bd.service.balance;

import kd.bos.orm.query.QFilter;

public class QueryParam {
    private boolean onlyLeafAcctBal;
    private QFilter accountFilter;

    public boolean isOnlyLeafAcctBal() {
        return onlyLeafAcctBal;
    }

    public void setOnlyLeafAcctBal(boolean onlyLeafAcctBal) {
        this.onlyLeafAcctBal = onlyLeafAcctBal;
    }

    public QFilter getAccountFilter() {
        return accountFilter;
    }

    public void setAccountFilter(QFilter accountFilter) {
        this.accountFilter = accountFilter;
    }
}
