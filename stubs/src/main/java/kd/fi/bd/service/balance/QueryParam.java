/* Stand-in for the finance base-data balance query's options: leaf accounts only, a filter on the accounts, and the order of the rows. */
package kd.fi.bd.service.balance;

import kd.bos.orm.query.QFilter;

public class QueryParam {
    private boolean onlyLeafAcctBal;
    private QFilter accountFilter;
    private String queryOrder;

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

    public String getQueryOrder() {
        return queryOrder;
    }

    public void setQueryOrder(String queryOrder) {
        this.queryOrder = queryOrder;
    }
}
