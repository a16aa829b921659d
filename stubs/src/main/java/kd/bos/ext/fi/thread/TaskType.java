/* Stand-in for the finance extension's kinds of pooled task. */
package kd.bos.ext.fi.thread;

public enum TaskType {
    GL_CLOSE_INIT_UPDATE_BAL
}
