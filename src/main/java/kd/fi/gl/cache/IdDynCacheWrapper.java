/*
 * A typed view over an IdDynCache: each cached base-data object is turned into a wrapper by the
 * given factory (e.g. AccountWrapper::create) once, and the same wrapper is handed out after that.
 * The ids passed to the constructor are loaded at once in one query; get(0) and unknown ids give
 * null.
 */
package kd.fi.gl.cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class IdDynCacheWrapper<T> {
    private final IdDynCache idDynCache;
    private final Function<DynamicObject, T> factory;
    private final Map<Long, T> wrappers = new HashMap<>();

    public IdDynCacheWrapper(Collection<Long> preloadIds, String entityName, String selectFields,
            Function<DynamicObject, T> factory) {
        this.idDynCache = new IdDynCache(Math.max(preloadIds.size(), 16), entityName, selectFields);
        this.factory = factory;
        idDynCache.batchFillCache(preloadIds);
    }

    public T get(long id) {
        DynamicObject dyn = idDynCache.get(id);
        return dyn == null ? null : wrappers.computeIfAbsent(id, k -> factory.apply(dyn));
    }

    public IdDynCache getIdDynCache() {
        return idDynCache;
    }
}
