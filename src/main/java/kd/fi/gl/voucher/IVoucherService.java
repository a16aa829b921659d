/*
 * What one voucher action (submit, audit, post, unsubmit ...) does to a voucher: its status and
 * who did it, when. The voucher operation base runs it in the operation's transaction, before the
 * voucher is saved and its balance logs are written.
 */
package kd.fi.gl.voucher;

import kd.bos.dataentity.entity.DynamicObject;

public interface IVoucherService {

    void execute(DynamicObject voucher);
}
