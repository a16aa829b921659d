/*
 * A typed view of one cash-flow item (gl_cashflowitem) for voucher validation. Like
 * AccountWrapper, it reads the item's accounting dimensions (checkitementry) by flex field: every
 * dimension in order and those that take detail (leaf) values only. create(dyn, false) wraps the
 * item without reading them; a null item gives a null wrapper.
 */
package kd.fi.gl.voucher.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.wrap.DynWrapper;

public class CfMainItemWrapper extends DynWrapper {
    public static final String SELECT_FIELDS = "id,number,name,isleaf,type,direction,isdealactivity,isprefit,"
            + "isassist,startdate,enddate,enable,checkitementry.asstactitem,checkitementry.isdetail";

    private final List<String> flexFieldList = new ArrayList<>();
    private final Map<String, String> detailFlexs = new LinkedHashMap<>();

    private CfMainItemWrapper(DynamicObject itemDyn, boolean initFlex) {
        super(itemDyn);
        if (initFlex) {
            AccountWrapper.readFlexes(itemDyn, "checkitementry", "asstactitem", flexFieldList, null, detailFlexs);
        }
    }

    public static CfMainItemWrapper create(DynamicObject itemDyn) {
        return create(itemDyn, true);
    }

    public static CfMainItemWrapper create(DynamicObject itemDyn, boolean initFlex) {
        return itemDyn == null ? null : new CfMainItemWrapper(itemDyn, initFlex);
    }

    public List<String> getFlexFieldList() {
        return flexFieldList;
    }

    /** Flex field to display name, for the dimensions that take detail values only. */
    public Map<String, String> getDetailFlexs() {
        return detailFlexs;
    }
}
