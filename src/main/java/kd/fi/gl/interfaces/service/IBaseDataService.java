/* Base data of any entity as the general ledger reads it: names by id. */
package kd.fi.gl.interfaces.service;

import java.util.Map;
import java.util.Set;

public interface IBaseDataService {

    Map<Long, String> batchGetNameById(String entityNumber, Set<Long> ids);
}
