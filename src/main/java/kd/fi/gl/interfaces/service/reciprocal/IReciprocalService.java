/* Reciprocal (account-current) services: the versions of reciprocal accounts. */
package kd.fi.gl.interfaces.service.reciprocal;

import java.util.Collection;
import java.util.Set;

import kd.fi.gl.reciprocal.vo.ReciprocalAccountVo;

public interface IReciprocalService {

    /** The versions of the accounts (master ids) in the account table. */
    Collection<ReciprocalAccountVo> queryAccountVersionInfos(Long orgId, Long accountTableId, long periodId, Set<Long> acctMasterIds);
}
