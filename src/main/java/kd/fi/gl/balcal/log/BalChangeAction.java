/* Why balance rows changed, as a balance change log records it. */
package kd.fi.gl.balcal.log;

public enum BalChangeAction {
    END_INIT
}
