/* The check service of each notice entity (gl_acnotice, gl_cfnotice); other entities have none. */
package kd.fi.gl.checkstatus.service;

import java.util.Collections;
import java.util.List;

public final class NoticeCheckServiceFactory {

    private NoticeCheckServiceFactory() {
    }

    /**
     * A new service is built on each call. A null or unknown entity gives null, which callers must
     * check before calling excute.
     */
    public static AbstractNoticeCheckService getCheckService(String entity) {
        if ("gl_acnotice".equals(entity)) {
            return new ACNoticeCheckService();
        }
        if ("gl_cfnotice".equals(entity)) {
            return new CFNoticeCheckService();
        }
        return null;
    }

    /**
     * A service is built only to read its field keys. An unknown entity gets an empty, immutable
     * list instead of null.
     */
    public static List<String> getFieldKeys(String entity) {
        AbstractNoticeCheckService service = getCheckService(entity);
        return service == null ? Collections.emptyList() : service.getFieldKeys();
    }
}
