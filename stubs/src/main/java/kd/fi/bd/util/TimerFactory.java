/* Stand-in for the finance base-data module's timers: each time(label) logs, at debug level, the millis since the last mark. */
package kd.fi.bd.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TimerFactory {

    public static Timer getTimer(Class<?> owner) {
        return new Timer(LogFactory.getLog(owner));
    }

    public static class Timer {
        private final Log log;
        private long last = System.currentTimeMillis();

        Timer(Log log) {
            this.log = log;
        }

        public void time(String label) {
            long now = System.currentTimeMillis();
            log.debug("{}: {} ms", label, now - last);
            last = now;
        }
    }
}
