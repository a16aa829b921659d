/* Stand-in for the host platform's distributed-transaction session factory. */
package kd.bos.kdtx.sdk.session;

import kd.bos.kdtx.sdk.session.ec.ECSession;

public class DtxFactory {

    public static ECSession createEC(String name) {
        return new ECSession(name);
    }
}
