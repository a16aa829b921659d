/* The delete log of account balances: before a book's balances (t_gl_balance) are removed to be rebuilt, what they held goes to the log. */
package kd.fi.gl.business.service.log;

public class AcctBalanceDelLogServiceImpl extends BalanceDelLogService {

    public void saveDeleteLog(long orgId, long bookTypeId) {
        saveDeleteLog("t_gl_balance", "faccountid,fcurrencyid,fperiodid,fendperiodid,fbeginlocal,fdebitlocal,fcreditlocal,fendlocal",
                orgId, bookTypeId);
    }
}
