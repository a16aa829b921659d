/* Reads the names of base-data rows of an entity by their ids. */
package kd.fi.gl.business.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.interfaces.service.IBaseDataService;

public class BaseDataServiceImpl implements IBaseDataService {

    @Override
    public Map<Long, String> batchGetNameById(String entityNumber, Set<Long> ids) {
        // Ids with no matching row are simply absent from the map, so callers see a missing key
        // rather than a null name.
        Map<Long, String> names = new HashMap<>(ids.size());
        // A single query with an in filter fetches every id at once rather than one query per id.
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, "id,name", new QFilter[]{new QFilter("id", "in", ids)})) {
            names.put(row.getLong("id"), row.getString("name"));
        }
        return names;
    }
}
