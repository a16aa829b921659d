/* Stand-in for the host platform's log factory: a log that writes "{}"-formatted lines to stderr; debug is off. */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                write("WARN", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            // Debug messages are dropped and isDebugEnabled is fixed false in this stub, while the
            // host platform's log writes debug lines when its logging configuration enables them.
            @Override
            public void debug(String message, Object... args) {
            }

            @Override
            public boolean isDebugEnabled() {
                return false;
            }

            private void write(String level, String message, Object... args) {
                StringBuilder line = new StringBuilder(level).append(' ').append(name).append(": ");
                int from = 0;
                int arg = 0;
                String text = String.valueOf(message);
                for (int at = text.indexOf("{}"); at >= 0 && args != null && arg < args.length; at = text.indexOf("{}", from)) {
                    line.append(text, from, at).append(args[arg++]);
                    from = at + 2;
                }
                line.append(text.substring(from));
                System.err.println(line);
                if (args != null && args.length > arg && args[args.length - 1] instanceof Throwable) {
                    ((Throwable) args[args.length - 1]).printStackTrace();
                }
            }
        };
    }
}
