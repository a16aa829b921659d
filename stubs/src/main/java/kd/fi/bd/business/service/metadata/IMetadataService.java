/* Stand-in for the finance base-data metadata service: the numbers of the entities stored in a table. */
package kd.fi.bd.business.service.metadata;

import java.util.List;

public interface IMetadataService {

    List<String> findEntityIdTableName(String tableName);
}
