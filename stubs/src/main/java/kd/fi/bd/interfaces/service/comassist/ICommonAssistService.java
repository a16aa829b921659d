/* Stand-in for the finance base-data common-assist service: whether an account table controls the common assists (dimensions) of its books. */
package kd.fi.bd.interfaces.service.comassist;

public interface ICommonAssistService {

    boolean isEnableComAssist(long accountTableId);
}
