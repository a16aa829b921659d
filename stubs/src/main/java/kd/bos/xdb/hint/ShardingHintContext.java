/*
 * Stand-in for the host platform's sharding hint context. The platform routes the statements on a
 * sharded table to the shards that the hint names; the one embedded database here is not sharded,
 * so the context only holds the current hint for the thread until it is closed.
 */
package kd.bos.xdb.hint;

import java.util.Arrays;

public class ShardingHintContext implements AutoCloseable {
    private static final ThreadLocal<ShardingHintContext> CURRENT = new ThreadLocal<>();

    private final String table;
    private final HintCondition[] conditions;
    private final ShardingHintContext previous;

    private ShardingHintContext(String table, HintCondition[] conditions, ShardingHintContext previous) {
        this.table = table;
        this.conditions = conditions;
        this.previous = previous;
    }

    public static ShardingHintContext createAndSet(String table, HintCondition... conditions) {
        ShardingHintContext context = new ShardingHintContext(table, conditions, CURRENT.get());
        CURRENT.set(context);
        return context;
    }

    /** Prepares the shard index of the hinted values; one database here, nothing to prepare. */
    public ShardingHintContext prepareShardingIndex() {
        return this;
    }

    @Override
    public void close() {
        if (previous == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(previous);
        }
    }

    @Override
    public String toString() {
        return table + Arrays.toString(conditions);
    }
}
