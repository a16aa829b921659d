/*
 * A typed view of one descriptive-dimension set (bd_desc_flexes) that voucher entries point at:
 * its dimensions (flexentry) by flex field, every one in order and those that must be filled,
 * with their display names for messages. A null set gives a null wrapper.
 */
package kd.fi.gl.voucher.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.wrap.DynWrapper;

public class DescFlexesWrapper extends DynWrapper {
    public static final String SELECT_FIELDS = "id,flexentry.flexproperty,flexentry.isrequire";

    private final List<String> flexFieldList = new ArrayList<>();
    private final Map<String, String> requiredFlexs = new LinkedHashMap<>();

    private DescFlexesWrapper(DynamicObject descFlexesDyn) {
        super(descFlexesDyn);
        AccountWrapper.readFlexes(descFlexesDyn, "flexentry", "flexproperty", flexFieldList, requiredFlexs, null);
    }

    public static DescFlexesWrapper create(DynamicObject descFlexesDyn) {
        return descFlexesDyn == null ? null : new DescFlexesWrapper(descFlexesDyn);
    }

    /** Flex field to display name, for the dimensions that must have a value. */
    public Map<String, String> getRequiredFlexs() {
        return requiredFlexs;
    }

    public List<String> getFlexFieldList() {
        return flexFieldList;
    }
}
