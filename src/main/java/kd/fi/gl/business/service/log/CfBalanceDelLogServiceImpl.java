/* The delete log of cash-flow balances: before a book's cash-flow balances (t_gl_cashflow) are removed to be rebuilt, what they held goes to the log. */
package kd.fi.gl.business.service.log;

public class CfBalanceDelLogServiceImpl extends BalanceDelLogService {

    public void saveDeleteLog(long orgId, long bookTypeId) {
        saveDeleteLog("t_gl_cashflow", "fcfitemid,fcurrencyid,fperiodid,fendperiodid,famount,fyearamount", orgId, bookTypeId);
    }
}
