/*
 * The difference records of budget vouchers over gl_voucherdiff: one row per designed entry with
 * the entry's account and local amount (debit less credit) when the design was made.
 */
package kd.fi.gl.govt.business.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Difference records are keyed by the voucher id, and each record also carries its entry id,
 * account and amount.
 */
public class DiffDealServiceImpl implements IDiffDealService {
    private static final String ENTITY = "gl_voucherdiff";

    @Override
    public void delDiffRecord(Set<Long> vchIds) {
        // An empty id set returns without any delete call, so no filter with an empty "in" list is
        // built.
        if (!vchIds.isEmpty()) {
            DeleteServiceHelper.delete(ENTITY, new QFilter("voucher", "in", vchIds).toArray());
        }
    }

    @Override
    public Set<Long> queryDesignVch(List<Object> vchIds) {
        Set<Long> designed = new HashSet<>();
        // A voucher with several records appears once in the set, and ids with no records are left
        // out.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "voucher",
                new QFilter("voucher", "in", vchIds).toArray())) {
            designed.add(row.getLong("voucher"));
        }
        return designed;
    }

    @Override
    public boolean isDiffPropChange(DynamicObjectCollection entries) {
        // The voucher is read as the parent of the entry collection; a collection without a
        // DynamicObject parent returns false without querying anything.
        Object voucher = entries.getParent();
        if (!(voucher instanceof DynamicObject)) {
            return false;
        }
        // Entries are indexed by id so each stored record can find its current entry in one
        // lookup.
        Map<Long, DynamicObject> entryById = new HashMap<>();
        for (DynamicObject entry : entries) {
            entryById.put(entry.getLong("id"), entry);
        }
        for (DynamicObject record : QueryServiceHelper.query(ENTITY, "entry, account, amount",
                new QFilter("voucher", "=", ((DynamicObject) voucher).getLong("id")).toArray())) {
            DynamicObject entry = entryById.get(record.getLong("entry"));
            // An entry deleted since the design (no match by id) or one whose account id differs
            // from the stored account counts as a change.
            if (entry == null || entry.getLong("account_id") != record.getLong("account")) {
                return true;
            }
            // The local amount is debit less credit, e.g. debit 100, credit 0 gives 100. compareTo
            // ignores scale, so 100.00 matches a stored 100.
            BigDecimal amount = entry.getBigDecimal("debitlocal").subtract(entry.getBigDecimal("creditlocal"));
            if (amount.compareTo(record.getBigDecimal("amount")) != 0) {
                return true;
            }
        }
        // Reached when every record still matches, including a voucher with no records.
        return false;
    }
}
