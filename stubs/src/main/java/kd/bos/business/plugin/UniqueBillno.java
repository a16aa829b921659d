/*
 * Stand-in for the host platform's bill-number uniqueness checker used by CodeRuleOp: which of
 * the numbers kept in a batch, and whether one new number, are already used in the database.
 */
package kd.bos.business.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UniqueBillno {

    /** The entities of the batch (by number) whose number another stored bill of the entity has. */
    public Map<String, DynamicObject> checkRepeatDateInDB(String entityNumber, String billNoFldKey,
            Map<String, DynamicObject> billNoMap, QFilter[] filters) {
        Map<String, DynamicObject> repeated = new HashMap<>();
        QFilter[] query = filters != null ? filters : new QFilter(billNoFldKey, "in", billNoMap.keySet()).toArray();
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, "id," + billNoFldKey, query)) {
            DynamicObject bill = billNoMap.get(row.getString(billNoFldKey));
            if (bill != null && !String.valueOf(bill.getPkValue()).equals(row.getString("id"))) {
                repeated.put(row.getString(billNoFldKey), bill);
            }
        }
        return repeated;
    }

    /** True when a stored bill matches the filters (the number, and what else groups it). */
    public boolean checkReatedInDB(String entityNumber, QFilter[] filters) {
        return QueryServiceHelper.exists(entityNumber, filters);
    }
}
