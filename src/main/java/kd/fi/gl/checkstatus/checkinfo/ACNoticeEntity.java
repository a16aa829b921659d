/* An account-current notice (gl_acnotice) in the check: its item is the account. */
package kd.fi.gl.checkstatus.checkinfo;

import kd.bos.dataentity.entity.DynamicObject;

public class ACNoticeEntity extends AbstractNotice {

    public ACNoticeEntity(DynamicObject dataEntity) {
        super(dataEntity);
    }

    @Override
    protected long getItemId() {
        return getDataEntity().getLong("account_id");
    }
}
