/*
 * Base of the voucher validators, on top of the host's AbstractValidator. It names the hooks of a
 * row-based ("big data") validation run: the batch context, the select list of the entry query,
 * and the wrappers of a query row, a data entity and an in-memory entry. init runs before a
 * validator's checks and prepares its per-run state; the base has none.
 */
package kd.fi.gl.voucher.validate;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.validate.bigdata.Context;
import kd.fi.gl.validate.bigdata.ExtDataEntityWrapper;
import kd.fi.gl.validate.bigdata.RowWrapper;
import kd.fi.gl.wrap.EntryWrapper;

public abstract class AbstractBaseVoucherValidator extends AbstractValidator {

    public void init() {
    }

    public abstract Context buildContext();

    /** The select list of the entry query of a row-based run; none (null): the entries are checked in memory. */
    public String getDataSetSelect() {
        return null;
    }

    public RowWrapper wrapRow(Row row) {
        return null;
    }

    public abstract ExtDataEntityWrapper wrapDataEntity(ExtendedDataEntity extendedDataEntity);

    public abstract EntryWrapper wrapEntryDyn(DynamicObject entryDyn);
}
