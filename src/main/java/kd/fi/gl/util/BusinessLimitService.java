/*
 * Limits on the size of general-ledger operations: one operation may take at most the number of
 * bills that the bill parameter fi.gl.op.maxbatchsize names (10000 by default); a larger batch is
 * refused before anything is loaded.
 */
package kd.fi.gl.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bd.util.BillParamUtil;

public final class BusinessLimitService {

    private BusinessLimitService() {
    }

    public static void checkOpBatchSizeLimit(String entityNumber, int size) {
        int limit = Integer.parseInt(BillParamUtil.getStringValue("83bfebc8000017ac", "fi.gl.op.maxbatchsize", "10000").trim());
        if (size > limit) {
            throw new KDBizException(ResManager.loadKDString("一次最多操作%1$s张单据（%2$s），当前为%3$s张，请分批操作。",
                    "BusinessLimitService_0", GLApp.instance.oppluginModule(), limit, entityNumber, size));
        }
    }
}
