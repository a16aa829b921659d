/*
 * Stand-in for the host platform's distributed-transaction check: which business ids of a
 * business type still have a distributed transaction that has not finished. The transaction
 * records are the rows of kdtx_transaction (business type, business id, finished).
 */
package kd.bos.kdtx.sdk.check;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TxCheckUtil {

    public static List<String> loadUnfinishedTx(String businessType, List<String> businessIds) {
        List<String> unfinished = new ArrayList<>();
        if (businessIds == null || businessIds.isEmpty()) {
            return unfinished;
        }
        for (DynamicObject tx : QueryServiceHelper.query("kdtx_transaction", "businessid",
                new QFilter[]{new QFilter("businesstype", "=", businessType), new QFilter("businessid", "in", businessIds),
                        new QFilter("finished", "=", false)})) {
            if (!unfinished.contains(tx.getString("businessid"))) {
                unfinished.add(tx.getString("businessid"));
            }
        }
        return unfinished;
    }
}
