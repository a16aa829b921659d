/*
 * Checks a flex (assist) dimension value against its value source, the base-data entity the
 * dimension's values come from: a value is disabled when its row's enable status is "0", and
 * non-leaf when its row is not a leaf. A value source without such a field, or a value whose row
 * is not found, passes the check.
 */
package kd.fi.gl.business.service.assgrp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.interfaces.service.assgrp.IAssistValueCheckService;
import kd.fi.gl.param.AssistCheckOption;

public class AssistValueCheckServiceImpl implements IAssistValueCheckService {

    @Override
    public Boolean isDisabled(FlexProperty flexProperty, Long value, AssistCheckOption option) {
        DynamicObject row = queryValue(flexProperty, value, "enable");
        return row != null && "0".equals(row.getString("enable"));
    }

    @Override
    public Boolean isNonLeaf(FlexProperty flexProperty, Long value, AssistCheckOption option) {
        DynamicObject row = queryValue(flexProperty, value, "isleaf");
        return row != null && !row.getBoolean("isleaf");
    }

    private static DynamicObject queryValue(FlexProperty flexProperty, Long value, String field) {
        String valueSource = flexProperty.getValueSource();
        if (valueSource == null || valueSource.isEmpty()
                || EntityMetadataCache.getDataEntityType(valueSource).getProperty(field) == null) {
            return null;
        }
        return QueryServiceHelper.queryOne(valueSource, field, new QFilter("id", "=", value).toArray());
    }
}
