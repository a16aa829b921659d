/* Stand-in for the accounting platform's (FAH) voucher-record service: a plain recorder that logs what it was given. */
package kd.bos.ext.fi.ai.v2.fah.service.impl;

import java.util.Arrays;
import java.util.List;

import kd.bos.ext.fi.ai.v2.fah.service.DapDelUpdDataService;
import kd.bos.logging.LogFactory;

public class DapDelUpdDataServiceImpl implements DapDelUpdDataService {

    @Override
    public void updateBizVchAndTrackerByVchId(List<Object[]> params) {
        params.forEach(p -> LogFactory.getLog(DapDelUpdDataServiceImpl.class).info("fah voucher update: {}", Arrays.toString(p)));
    }

    @Override
    public void deleteTrackerAndBizVchOption(Long orgId, java.util.Set<Long> voucherIds, kd.bos.dataentity.OperateOption option) {
        LogFactory.getLog(DapDelUpdDataServiceImpl.class).info("fah voucher delete: org {} vouchers {}", orgId, voucherIds);
    }
}
