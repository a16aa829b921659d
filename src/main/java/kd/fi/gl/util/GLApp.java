/*
 * The general-ledger application: names the resource module that the operation plug-ins load their
 * localized texts from. There is one instance.
 */
package kd.fi.gl.util;

public final class GLApp {
    public static final GLApp instance = new GLApp();

    private GLApp() {
    }

    /** The resource module of the operation plug-ins. */
    public String oppluginModule() {
        return "fi-gl-opplugin";
    }
}
