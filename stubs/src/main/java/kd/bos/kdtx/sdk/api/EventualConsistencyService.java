/* Stand-in for the host platform's eventual-consistency service base: one step of a distributed transaction, run by kd.bos.host.Dtx after the commit. */
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class EventualConsistencyService {

    public abstract DtxResponse execute(Object param, Object lastReturn) throws Exception;
}
