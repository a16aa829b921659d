/*
 * Archived report data: the reports (report entity numbers) of an org's book type archived for
 * periods, one gl_rptarchive row each.
 */
package kd.fi.gl.business.service.archive;

import java.util.List;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ArchiveService {

    /** The archived (report entity, period) pairs of the reports among the periods from one to the other, both included. */
    public static Multimap<String, Long> checkArchivePeriods(Long orgId, Long bookTypeId, Long fromPeriodId, Long toPeriodId,
            List<String> rptEntities) {
        Multimap<String, Long> archived = ArrayListMultimap.create();
        for (DynamicObject row : QueryServiceHelper.query("gl_rptarchive", "rptentity,period", new QFilter[]{
                new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId),
                new QFilter("period", ">=", fromPeriodId), new QFilter("period", "<=", toPeriodId),
                new QFilter("rptentity", "in", rptEntities)}, "period")) {
            archived.put(row.getString("rptentity"), row.getLong("period"));
        }
        return archived;
    }
}
