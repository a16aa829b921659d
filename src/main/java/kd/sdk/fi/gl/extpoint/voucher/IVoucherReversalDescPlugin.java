/*
 * Extension point: gives the builder of the entry descriptions of the reversal of a voucher.
 */
package kd.sdk.fi.gl.extpoint.voucher;

import kd.bos.dataentity.entity.DynamicObject;

public interface IVoucherReversalDescPlugin {

    IDescriptionBuilder getDescriptionBuilder(DynamicObject voucher);
}
