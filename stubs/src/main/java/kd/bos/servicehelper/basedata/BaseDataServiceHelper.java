/*
 * Stand-in for the host platform's base-data service. getBaseDataFilter gives the rows that an
 * organisation may use: its own (useorg, else createorg) and, where the entity has "enable", the
 * enabled ones.
 */
package kd.bos.servicehelper.basedata;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        QFilter filter = new QFilter("id", "is not null", null);
        if (type.getProperty("useorg") != null) {
            filter.and(new QFilter("useorg", "=", orgId));
        } else if (type.getProperty("createorg") != null) {
            filter.and(new QFilter("createorg", "=", orgId));
        }
        if (type.getProperty("enable") != null) {
            filter.and(new QFilter("enable", "=", "1"));
        }
        return filter;
    }
}
