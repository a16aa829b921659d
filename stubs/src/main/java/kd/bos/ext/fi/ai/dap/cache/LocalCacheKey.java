/* Stand-in for the accounting-integration module's local-cache key: a prefix and the parts that name one value. */
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Arrays;
import java.util.Objects;

public final class LocalCacheKey {
    private final CacheKeyPrefix prefix;
    private final String[] parts;

    private LocalCacheKey(CacheKeyPrefix prefix, String[] parts) {
        this.prefix = prefix;
        this.parts = parts;
    }

    public static LocalCacheKey getCacheKey(CacheKeyPrefix prefix, String... parts) {
        return new LocalCacheKey(prefix, parts);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LocalCacheKey)) {
            return false;
        }
        LocalCacheKey other = (LocalCacheKey) o;
        return prefix == other.prefix && Arrays.equals(parts, other.parts);
    }

    @Override
    public int hashCode() {
        return Objects.hash(prefix, Arrays.hashCode(parts));
    }

    @Override
    public String toString() {
        return prefix + ":" + String.join(":", parts);
    }
}
