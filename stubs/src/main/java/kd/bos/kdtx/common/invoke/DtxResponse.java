/* Stand-in for the host platform's distributed-transaction step result. */
package kd.bos.kdtx.common.invoke;

public class DtxResponse {
}
