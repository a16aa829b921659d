/* Stand-in for the result of a cross-tenant conversion: success, and the source ids that failed with their messages. */
package kd.bos.entity.ctbotp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

public class CtConvertOperationResult {
    private final Reporter reporter = new Reporter();

    public boolean isSuccess() {
        return reporter.failIds.isEmpty();
    }

    public Reporter getReporter() {
        return reporter;
    }

    public static class Reporter {
        private final Map<Long, String> failIds = new LinkedHashMap<>();

        public Map<Long, String> getFailIds() {
            return failIds;
        }
    }
}
