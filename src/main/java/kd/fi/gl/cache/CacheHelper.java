/* Hands out the general ledger's distributed cache of a module; each module has one. */
package kd.fi.gl.cache;

import java.util.EnumMap;
import java.util.Map;

public final class CacheHelper {
    private static final Map<CacheModule, DistributeCache> CACHES = new EnumMap<>(CacheModule.class);

    private CacheHelper() {
    }

    public static synchronized DistributeCache getDistributeCache(CacheModule module) {
        return CACHES.computeIfAbsent(module, m -> new DistributeCache());
    }
}
