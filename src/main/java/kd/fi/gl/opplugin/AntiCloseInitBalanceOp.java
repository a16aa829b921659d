/* Undoes the end of a book's balance initialisation: checked by AntiCloseInitBalanceValidator, the book's isendinit is cleared. */
package kd.fi.gl.opplugin;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;

public class AntiCloseInitBalanceOp extends AntiCloseInitOp {

    @Override
    protected AbstractValidator getAntiInitValidator() {
        return new AntiCloseInitBalanceValidator();
    }

    @Override
    protected void antiCloseInitFlag(DynamicObject book) {
        book.set("isendinit", false);
        BusinessDataWriter.save(book.getDataEntityType(), new Object[] {book});
    }
}
