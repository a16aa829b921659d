/* Reads the operations of an intelligent-accounting schema: each one's entity and its data filter (property, operator, value). */
package kd.fi.gl.business.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.interfaces.service.INoticeService;
import kd.fi.iep.info.IntellExceOperInfo;

/**
 * Filter values are kept as strings.
 */
public class NoticeServiceImpl implements INoticeService {

    /**
     * Builds one IntellExceOperInfo per operation-entry row of the schema, in entry sequence order
     * (operentry.seq), so the list follows the schema's operation order; a schema id that matches
     * no row gives an empty list.
     */
    @Override
    public List<IntellExceOperInfo> getSchemaOperList(Long schemaId) {
        List<IntellExceOperInfo> opers = new ArrayList<>();
        // The aliases flatten the entry fields into plain columns, so each row reads them by short
        // name.
        for (DynamicObject row : QueryServiceHelper.query("iep_intellexecschema",
            "operentry.bussiness bussiness,operentry.filterfield filterfield,operentry.filtercp filtercp,operentry.filtervalue filtervalue",
            new QFilter[]{new QFilter("id", "=", schemaId)}, "operentry.seq")) {
            // The stored field, compare operator and value go into the QFilter as read, so the
            // value is compared as a string.
            opers.add(new IntellExceOperInfo(row.getString("bussiness"),
                new QFilter(row.getString("filterfield"), row.getString("filtercp"), row.getString("filtervalue"))));
        }
        return opers;
    }
}
