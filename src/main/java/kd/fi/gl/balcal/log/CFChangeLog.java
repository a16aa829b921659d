/* A change of one cash-flow balance row: its id, org, book type, periods, item, currency, assist group and common assists. */
package kd.fi.gl.balcal.log;

import java.util.Arrays;

public class CFChangeLog extends DataChangeLog {

    private CFChangeLog(Object id, Object... dims) {
        super(id, dims);
    }

    public static CFChangeLog create(Long id, long orgId, long bookTypeId, Long periodId, Long endPeriodId, long cfItemId, long currencyId,
            long assgrpId, Object[] comAssists) {
        return new CFChangeLog(id, orgId, bookTypeId, periodId, endPeriodId, cfItemId, currencyId, assgrpId, Arrays.toString(comAssists));
    }
}
