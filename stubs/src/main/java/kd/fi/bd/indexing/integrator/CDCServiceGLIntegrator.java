/*
 * Stand-in for the finance base-data module's change-data-capture (search index) integrator for
 * vouchers: a plain recorder. register notes the changed vouchers of the current operation;
 * raiseEvent, after the commit, records the event (kind and voucher ids) and logs it.
 */
package kd.fi.bd.indexing.integrator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.indexing.constant.CDCRecOperationTypeEnum;

public class CDCServiceGLIntegrator {
    private static final Log LOG = LogFactory.getLog(CDCServiceGLIntegrator.class);
    private static final List<String> REGISTERED = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> RAISED = Collections.synchronizedList(new ArrayList<>());

    public static void register(CDCRecOperationTypeEnum type, DynamicObject[] vouchers) {
        REGISTERED.add(type + " " + ids(vouchers));
    }

    public static void raiseEvent(CDCRecOperationTypeEnum type, DynamicObject[] vouchers) {
        String event = type + " " + ids(vouchers);
        RAISED.add(event);
        LOG.info("CDC event: {}", event);
    }

    private static List<Object> ids(DynamicObject[] vouchers) {
        return vouchers == null ? Collections.emptyList()
                : Arrays.stream(vouchers).map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
