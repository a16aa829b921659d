/*
 * Stand-in for the host platform's code-rule service: recycleNumber takes back a number that a
 * bill of the entity no longer uses, into an in-process pool per entity and org; getNumber hands
 * out those numbers first, then the next of a counter per entity and org.
 */
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CodeRuleServiceHelper {
    private static final Log LOG = LogFactory.getLog(CodeRuleServiceHelper.class);
    /** "entity/org" -> the numbers taken back, in order. */
    private static final Map<String, List<String>> RECYCLED = new ConcurrentHashMap<>();
    /** "entity/org" -> the last number handed out by getNumber. */
    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    /** The entity's next number for the org: the oldest number taken back, else the next of its counter ("00000001", ...). */
    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        List<String> pool = RECYCLED.computeIfAbsent(entityNumber + "/" + orgId, k -> new ArrayList<>());
        synchronized (pool) {
            if (!pool.isEmpty()) {
                return pool.remove(0);
            }
        }
        return String.format("%08d", COUNTERS.computeIfAbsent(entityNumber + "/" + orgId, k -> new AtomicLong()).incrementAndGet());
    }

    public static boolean recycleNumber(String entityNumber, DynamicObject dataEntity, String orgId, String number) {
        if (number == null || number.isEmpty()) {
            return false;
        }
        List<String> pool = RECYCLED.computeIfAbsent(entityNumber + "/" + orgId, k -> new ArrayList<>());
        synchronized (pool) {
            if (pool.contains(number)) {
                return false;
            }
            pool.add(number);
        }
        LOG.info("code rule: number {} of {} taken back for org {}", number, entityNumber, orgId);
        return true;
    }
}
