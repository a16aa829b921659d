/* Stand-in for the accounting platform's (FAH) service that updates its records of the vouchers it generated. */
package kd.bos.ext.fi.ai.v2.fah.service;

import java.util.List;

public interface DapDelUpdDataService {

    /** Each row: period id, booked date, business date, voucher id. */
    void updateBizVchAndTrackerByVchId(List<Object[]> params);

    /** Deletes the records of the org's deleted vouchers. */
    void deleteTrackerAndBizVchOption(Long orgId, java.util.Set<Long> voucherIds, kd.bos.dataentity.OperateOption option);
}
