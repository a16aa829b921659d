/* Stand-in for the host platform's delete service: removes entities and their entries from the embedded database. */
package kd.bos.servicehelper.operation;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        Object[] pks = QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, -1).toArray();
        delete(EntityMetadataCache.getDataEntityType(entityName), pks);
        return pks.length;
    }

    public static void delete(MainEntityType type, Object[] pks) {
        Orm.delete(type, pks);
    }
}
