/* The check of cash-flow notices (gl_cfnotice). */
package kd.fi.gl.checkstatus.service;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.checkstatus.checkinfo.AbstractNotice;
import kd.fi.gl.checkstatus.checkinfo.CFNoticeEntity;

/**
 * Everything about running the check lives in AbstractNoticeCheckService; this class only names
 * the entity, wraps its rows and lists its extra fields.
 */
public class CFNoticeCheckService extends AbstractNoticeCheckService {

    public CFNoticeCheckService() {
        super("gl_cfnotice");
    }

    @Override
    protected AbstractNotice toNotice(DynamicObject notice) {
        // Wrapping as CFNoticeEntity makes the cash-flow item the item in getLocKey and getOriKey,
        // so only notices on the same item can offset.
        return new CFNoticeEntity(notice);
    }

    @Override
    protected List<String> getFieldKeys() {
        // NoticeCheckServiceFactory.getFieldKeys returns this list for gl_cfnotice.
        return Arrays.asList("cfitem", "localamount");
    }
}
