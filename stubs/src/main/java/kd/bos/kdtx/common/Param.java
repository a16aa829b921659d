/* Stand-in for the host platform's marker of a distributed-transaction service's parameter. */
package kd.bos.kdtx.common;

public interface Param {
}
