/*
 * Field control of mechanism vouchers: vouchers that the accounting platform generated from
 * business bills (sourcetype "4") may not have their controlled fields changed by hand. The
 * controlled fields are the general ledger's bill parameter fi.gl.voucher.mechanism.controlfields,
 * a comma-separated list of header or entry field keys (empty by default: no field is controlled).
 * A voucher already saved is compared with its stored copy: a header field by value, an entry
 * field on each stored entry (by entry id); an entry added or removed changes every entry field.
 */
package kd.fi.gl.voucher.validate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.util.GLApp;

public class MechanismVFieldControlValidator extends AbstractValidator {
    private static final String MECHANISM_SOURCE_TYPE = "4";

    @Override
    public void validate() {
        // Blank items and surrounding spaces are dropped: a value "a, ,b " gives [a, b], and the
        // empty default gives no fields.
        List<String> fields = new ArrayList<>();
        for (String field : BillParamUtil.getStringValue("83bfebc8000017ac", "fi.gl.voucher.mechanism.controlfields", "").split(",")) {
            if (!field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        // With no controlled field, nothing is checked and nothing is loaded.
        if (fields.isEmpty()) {
            return;
        }
        List<ExtendedDataEntity> checked = new ArrayList<>();
        List<Object> ids = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject voucher = dataEntity.getDataEntity();
            // Only mechanism vouchers that already have an id are compared, since a voucher
            // without one has no stored copy.
            if (MECHANISM_SOURCE_TYPE.equals(voucher.getString("sourcetype")) && voucher.getLong("id") != 0L) {
                checked.add(dataEntity);
                ids.add(voucher.getLong("id"));
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> stored = new HashMap<>();
        // All stored copies are loaded in one call, with the type of the first checked voucher
        // used for every id.
        for (DynamicObject v : BusinessDataServiceHelper.load(ids.toArray(), checked.get(0).getDataEntity().getDynamicObjectType())) {
            stored.put(v.getLong("id"), v);
        }
        for (ExtendedDataEntity dataEntity : checked) {
            DynamicObject voucher = dataEntity.getDataEntity();
            DynamicObject old = stored.get(voucher.getLong("id"));
            // A voucher whose stored copy was not found is not checked.
            if (old == null) {
                continue;
            }
            Set<String> changed = changedFields(voucher, old, fields);
            if (!changed.isEmpty()) {
                // The changed fields are listed in the order of the parameter, joined by commas.
                addErrorMessage(dataEntity, ResManager.loadKDString("机制凭证不允许修改字段：%s。", "MechanismVFieldControlValidator_0",
                        GLApp.instance.oppluginModule(), String.join(", ", changed)));
            }
        }
    }

    private static Set<String> changedFields(DynamicObject voucher, DynamicObject old, List<String> fields) {
        Set<String> changed = new LinkedHashSet<>();
        DynamicObjectType entryType = voucher.getDynamicObjectCollection("entries").getDynamicObjectType();
        Map<Long, DynamicObject> oldEntries = new HashMap<>();
        for (DynamicObject e : old.getDynamicObjectCollection("entries")) {
            oldEntries.put(e.getLong("id"), e);
        }
        Set<Long> entryIds = new LinkedHashSet<>();
        for (DynamicObject e : voucher.getDynamicObjectCollection("entries")) {
            entryIds.add(e.getLong("id"));
        }
        // Compares the sets of entry ids, ignoring order; e.g. stored {11, 12} against {11, 12,
        // 13} counts as changed.
        boolean entriesChanged = !entryIds.equals(oldEntries.keySet());
        for (String field : fields) {
            // A key found on the header is compared there only, even if the entry type has it too;
            // a key on neither is ignored.
            if (voucher.getDynamicObjectType().getProperty(field) != null) {
                if (!sameValue(voucher, old, field)) {
                    changed.add(field);
                }
            } else if (entryType.getProperty(field) != null) {
                // When entries were added or removed, the field is reported without comparing
                // values.
                if (entriesChanged) {
                    changed.add(field);
                    continue;
                }
                for (DynamicObject e : voucher.getDynamicObjectCollection("entries")) {
                    // The ids were found equal above, so each current entry has its stored
                    // counterpart here.
                    if (!sameValue(e, oldEntries.get(e.getLong("id")), field)) {
                        changed.add(field);
                        // One differing entry is enough to report the field.
                        break;
                    }
                }
            }
        }
        return changed;
    }

    private static boolean sameValue(DynamicObject now, DynamicObject old, String field) {
        // Base-data fields compare by their _id values as strings, so the loaded objects
        // themselves need not match; two nulls both give "null" and count as equal.
        if (now.getDynamicObjectType().getProperty(field) instanceof BasedataProp) {
            return Objects.equals(String.valueOf(now.get(field + "_id")), String.valueOf(old.get(field + "_id")));
        }
        Object a = now.get(field);
        Object b = old.get(field);
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            // compareTo ignores scale, so 1.0 and 1.00 count as the same amount, which equals
            // would not.
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        // Other values use Objects.equals, under which two nulls are equal.
        return Objects.equals(a, b);
    }
}
