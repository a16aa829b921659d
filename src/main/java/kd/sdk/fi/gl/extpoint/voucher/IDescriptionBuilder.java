/*
 * Extension point: builds the description of a reversal voucher's entry from the source entry.
 */
package kd.sdk.fi.gl.extpoint.voucher;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDescriptionBuilder {

    String build(DynamicObject entry);
}
