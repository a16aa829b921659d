/* Stand-in for the finance base-data module's reverse-relation service: keeps which voucher reverses which. */
package kd.fi.bd.interfaces.service.voucher;

import java.util.Set;

import kd.fi.bd.business.vo.ReverseRelationVO;

public interface IVoucherReverseService {

    void saveReverseRelation(Set<ReverseRelationVO> relations);
}
