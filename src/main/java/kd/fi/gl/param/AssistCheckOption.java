/*
 * Options of a flex (assist) value check: the organisation whose view of the base data the
 * check is made for. The checks of this module read the value's own status, which is the same for
 * every organisation, so nothing reads the organisation yet.
 */
package kd.fi.gl.param;

public class AssistCheckOption {
    private Long filterOrgId;

    public void setFilterOrgId(Long filterOrgId) {
        this.filterOrgId = filterOrgId;
    }
}
