/*
 * Replaces, on the entries added to it, the main and supplementary cash-flow items by the version
 * of the same item (same masterid) valid at the start of a period. The entries are gathered with
 * addReplace and replaced together by finish, which reads the versions in one query. An item valid
 * in the period stays.
 */
package kd.fi.gl.util.replace;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.business.vo.voucher.wrap.DynamicEntryWrap;

public class CashFlowItemBatchReplacer<T extends DynamicEntryWrap> {
    private static final String[] ITEM_FIELDS = {"maincfitem_id", "suppcfitem_id"};
    private final Date date;
    private final List<T> entries = new ArrayList<>();

    public CashFlowItemBatchReplacer(Date date) {
        this.date = date;
    }

    public void addReplace(T entry) {
        entries.add(entry);
    }

    public void finish() {
        Set<Long> itemIds = new HashSet<>();
        for (T entry : entries) {
            for (String field : ITEM_FIELDS) {
                if (entry.getLong(field) != 0L) {
                    itemIds.add(entry.getLong(field));
                }
            }
        }
        if (itemIds.isEmpty() || date == null) {
            return;
        }
        Map<Long, Long> masterOf = new HashMap<>();
        for (DynamicObject item : QueryServiceHelper.query("gl_cashflowitem", "id,masterid", new QFilter("id", "in", itemIds).toArray())) {
            masterOf.put(item.getLong("id"), item.getLong("masterid"));
        }
        Map<Long, Long> validOf = new HashMap<>();
        for (DynamicObject item : QueryServiceHelper.query("gl_cashflowitem", "id,masterid,startdate,enddate",
                new QFilter("masterid", "in", new HashSet<>(masterOf.values())).toArray())) {
            Date start = item.getDate("startdate");
            Date end = item.getDate("enddate");
            if ((start == null || !start.after(date)) && (end == null || end.after(date))) {
                validOf.put(item.getLong("masterid"), item.getLong("id"));
            }
        }
        for (T entry : entries) {
            for (String field : ITEM_FIELDS) {
                long id = entry.getLong(field);
                Long valid = validOf.get(masterOf.get(id));
                if (id != 0L && valid != null && valid != id && !validOf.containsValue(id)) {
                    entry.set(field, valid);
                }
            }
        }
        entries.clear();
    }
}
