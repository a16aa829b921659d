/*
 * Stand-in for the finance base-data module's sharding helper. The one embedded database here is
 * not sharded, so no table is sharded and no voucher lies in a sharding table.
 */
package kd.fi.bd.util.xdb;

public class FIXDBShardingHelper {

    public static boolean isDatabaseSharded(String table) {
        return false;
    }

    public static boolean isVoucherInShardingTable(long periodId) {
        return false;
    }
}
