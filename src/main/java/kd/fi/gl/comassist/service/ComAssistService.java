/*
 * Data permission on common-assist values: which values of an assist's value-source entity the
 * given orgs may use, as the base-data filters of those orgs.
 */
package kd.fi.gl.comassist.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.vo.CommonAssist;

public final class ComAssistService {

    private ComAssistService() {
    }

    /** One filter that keeps the values any of the orgs may use; empty when there are no orgs. */
    public static List<QFilter> generateBackQueryQFilter(CommonAssist commonAssist, List<Long> orgIds) {
        List<QFilter> filters = new ArrayList<>(1);
        QFilter usable = null;
        for (Long orgId : orgIds) {
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(commonAssist.getValueSource(), orgId);
            usable = usable == null ? orgFilter : usable.or(orgFilter);
        }
        if (usable != null) {
            filters.add(usable);
        }
        return filters;
    }
}
