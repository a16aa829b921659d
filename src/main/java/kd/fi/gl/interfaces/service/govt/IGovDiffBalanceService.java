/* The balances of government-accounting differences (between financial and budget accounting). */
package kd.fi.gl.interfaces.service.govt;

public interface IGovDiffBalanceService {

    /** Deletes the difference-balance logs of the period that are already calculated into balances, as the period is closed. */
    void deleteCalculatedLogOnClosing(long orgId, long bookTypeId, long periodId);
}
