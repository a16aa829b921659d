/* The check of account-current notices (gl_acnotice). */
package kd.fi.gl.checkstatus.service;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.checkstatus.checkinfo.ACNoticeEntity;
import kd.fi.gl.checkstatus.checkinfo.AbstractNotice;

/**
 * Everything about running the check lives in AbstractNoticeCheckService; this class only names
 * the entity, wraps its rows and lists its extra fields.
 */
public class ACNoticeCheckService extends AbstractNoticeCheckService {

    public ACNoticeCheckService() {
        super("gl_acnotice");
    }

    @Override
    protected AbstractNotice toNotice(DynamicObject notice) {
        // Wrapping as ACNoticeEntity makes the account the item in getLocKey and getOriKey, so
        // only notices on the same account can offset.
        return new ACNoticeEntity(notice);
    }

    @Override
    protected List<String> getFieldKeys() {
        // NoticeCheckServiceFactory.getFieldKeys returns this list for gl_acnotice.
        return Arrays.asList("account", "localamount");
    }
}
