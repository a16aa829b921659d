/* Stand-in for the finance base-data module's cross-tenant service: whether cross-tenant (multi-tenant) mode is on. */
package kd.fi.bd.interfaces.service.ctsy;

public interface CtsyCommonService {

    boolean isCtsyEnabled();
}
