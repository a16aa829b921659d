/*
 * Derives a main cash-flow item's dimension values (its assist group, gl_assist) from a voucher
 * entry's account dimension values: the item's dimensions (checkitementry) take the account's
 * values for the same flex fields. The group with exactly those values is found, or saved as a new
 * gl_assist row, through the flex service; 0 when the item has no dimensions or the account gives
 * none of them. Items are read once per getter.
 */
package kd.fi.gl.assistitem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.flex.FlexService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.flex.FlexValueJson;

public class CashFLowItemFlexValueGetter {
    /** Cash-flow item id -> the flex fields of its dimensions. */
    private final Map<Long, List<String>> itemFlexFields = new HashMap<>();

    public long getFromAccountFlexValueJson(FlexValueJson accountFlexValue, long cfItemId, long orgId) {
        Map<String, Object> values = new TreeMap<>();
        for (String flexField : getItemFlexFields(cfItemId)) {
            Object value = accountFlexValue.getValueMap().get(flexField);
            if (value != null && !"".equals(value) && !Long.valueOf(0L).equals(value)) {
                values.put(flexField, value);
            }
        }
        if (values.isEmpty()) {
            return 0L;
        }
        return FlexService.saveFlexData(EntityMetadataCache.getDataEntityType("gl_assist"), new FlexEntireData(values));
    }

    private List<String> getItemFlexFields(long cfItemId) {
        return itemFlexFields.computeIfAbsent(cfItemId, id -> {
            List<String> fields = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query("gl_cashflowitem", "checkitementry.asstactitem.flexfield flexfield",
                    new QFilter("id", "=", id).toArray())) {
                String flexField = row.getString("flexfield");
                if (flexField != null && !flexField.isEmpty()) {
                    fields.add(flexField);
                }
            }
            return fields;
        });
    }
}
