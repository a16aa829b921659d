/* Stand-in for the host platform's sharding filter types: how a sharding hint condition matches its values. */
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    /** The sharding field takes one of the given values. */
    in_range
}
