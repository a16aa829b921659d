/*
 * Stand-in for the finance base-data utility of the cash-flow local setting: an org whose cash
 * flow is set locally (on its cash accounts) from a start date on. The orgs and their start dates
 * come from the host's setting fi.bd.cashflow.localset, "orgId:yyyy-MM-dd" pairs separated by
 * commas (empty by default: no org). getLocalSetInfo gives them to a new book; cacheLocalSet keeps the orgs' start dates for the thread.
 */
package kd.fi.bd.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.host.Settings;

public class CashflowLocalSetUtil {
    private static final String THREAD_KEY = "fi-bd-cashflow-localset";

    /** Keeps, for this thread, each org's local-setting start date (or none). */
    public static void cacheLocalSet(Set<Long> orgIds) {
        Map<Long, Optional<Date>> starts = threadStarts();
        for (Long orgId : orgIds) {
            starts.put(orgId, readStart(orgId));
        }
    }

    /** True when the org sets its cash flow locally on the booked date (start date on or before it). */
    public static boolean isLocalSetThread(long orgId, Date bookedDate) {
        Optional<Date> start = threadStarts().computeIfAbsent(orgId, CashflowLocalSetUtil::readStart);
        return start.isPresent() && bookedDate != null && !start.get().after(bookedDate);
    }

    /** Each org that sets its cash flow locally, with (true, its start date). */
    public static Map<Long, Tuple<Boolean, Date>> getLocalSetInfo(Set<Long> orgIds) {
        Map<Long, Tuple<Boolean, Date>> info = new HashMap<>();
        for (Long orgId : orgIds) {
            readStart(orgId).ifPresent(start -> info.put(orgId, new Tuple<>(true, start)));
        }
        return info;
    }

    public static Set<Long> longToSet(Long orgId) {
        return new HashSet<>(Collections.singleton(orgId));
    }

    /** The org's local-setting start date, or null when it does not set its cash flow locally. */
    public static Date getLocalSetStart(long orgId) {
        return threadStarts().computeIfAbsent(orgId, CashflowLocalSetUtil::readStart).orElse(null);
    }

    private static Map<Long, Optional<Date>> threadStarts() {
        Map<Long, Optional<Date>> starts = ThreadCache.get(THREAD_KEY);
        if (starts == null) {
            starts = new HashMap<>();
            ThreadCache.put(THREAD_KEY, starts);
        }
        return starts;
    }

    private static Optional<Date> readStart(long orgId) {
        for (String pair : Settings.get("fi.bd.cashflow.localset", "").split(",")) {
            String[] parts = pair.trim().split(":");
            if (parts.length == 2 && parts[0].trim().equals(String.valueOf(orgId))) {
                return Optional.of(Date.from(LocalDate.parse(parts[1].trim()).atStartOfDay(ZoneId.systemDefault()).toInstant()));
            }
        }
        return Optional.empty();
    }
}
