/* Stand-in for the host platform's log: the messages go to stderr. */
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void debug(String message, Object... args);

    default void error(Throwable cause) {
        error(String.valueOf(cause), cause);
    }

    boolean isDebugEnabled();
}
