/* Stand-in for the finance base-data common-assist service: whether an account table controls the common assists (dimensions) of its books, and the common assists of an org's book (the rows of its common-assist entry). */
package kd.fi.bd.interfaces.service.comassist;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;

public interface ICommonAssistService {

    boolean isEnableComAssist(long accountTableId);

    default List<CommonAssist> getCommonAssists(long orgId, long bookTypeId) {
        return new ArrayList<>(ComAssistTable.getCommonAssists(orgId, bookTypeId));
    }
}
