/*
 * A lazily filled cache of base-data objects of one entity, by id, holding the fields named in
 * the select list. get loads an id on first use and remembers it, a miss included; id 0 is no
 * object. batchFillCache loads many ids in one query, skipping those already held, so that later
 * gets find them without a query.
 */
package kd.fi.gl.cache;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class IdDynCache {
    private final Map<Long, DynamicObject> cache;
    private final String entityName;
    private final String selectFields;

    public IdDynCache(int initialCapacity, String entityName, String selectFields) {
        this.cache = new HashMap<>(initialCapacity);
        this.entityName = entityName;
        this.selectFields = selectFields;
    }

    public DynamicObject get(long id) {
        if (id == 0L) {
            return null;
        }
        if (!cache.containsKey(id)) {
            batchFillCache(Collections.singleton(id));
        }
        return cache.get(id);
    }

    public void batchFillCache(Collection<Long> ids) {
        Set<Long> missing = new LinkedHashSet<>();
        for (Long id : ids) {
            if (id != null && id != 0L && !cache.containsKey(id)) {
                missing.add(id);
            }
        }
        if (missing.isEmpty()) {
            return;
        }
        for (DynamicObject dyn : BusinessDataServiceHelper.load(entityName, selectFields,
                new QFilter[]{new QFilter("id", "in", missing)})) {
            cache.put(dyn.getLong("id"), dyn);
        }
        for (Long id : missing) {
            cache.putIfAbsent(id, null);
        }
    }
}
