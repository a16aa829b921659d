/* A cash-flow notice (gl_cfnotice) in the check: its item is the cash-flow item. */
package kd.fi.gl.checkstatus.checkinfo;

import kd.bos.dataentity.entity.DynamicObject;

public class CFNoticeEntity extends AbstractNotice {

    public CFNoticeEntity(DynamicObject dataEntity) {
        super(dataEntity);
    }

    @Override
    protected long getItemId() {
        return getDataEntity().getLong("cfitem_id");
    }
}
