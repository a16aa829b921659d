/*
 * Checks an account book before it is saved: it needs a book type and an accounting system (the
 * save reads both), and an org keeps one book of each book type, so a book is refused for any org
 * that it is saved for (for a new book the orgs picked in multiplechoiceorg, else its org; a
 * stored book is its org's own) that already has another stored book of that type.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLApp;

public class AccountBookAddValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject book = dataEntity.getDataEntity();
            DynamicObject bookType = book.getDynamicObject("bookstype");
            if (bookType == null || book.getDynamicObject("accountingsys") == null) {
                this.addMessage(dataEntity, ResManager.loadKDString("请填写账簿类型和核算体系。", "AccountBookAddValidator_0",
                        GLApp.instance.oppluginModule()), ErrorLevel.Error);
                continue;
            }
            List<DynamicObject> orgs = new ArrayList<>();
            if (!book.getDataEntityState().getFromDatabase()) {
                for (DynamicObject row : book.getDynamicObjectCollection("multiplechoiceorg")) {
                    orgs.add(row.getDynamicObject("fbasedataid"));
                }
            }
            if (orgs.isEmpty() && book.getDynamicObject("org") != null) {
                orgs.add(book.getDynamicObject("org"));
            }
            for (DynamicObject org : orgs) {
                QFilter[] filters = {new QFilter("org", "=", org.getPkValue()), new QFilter("bookstype", "=", bookType.getPkValue()),
                        new QFilter("id", "!=", book.getPkValue())};
                if (QueryServiceHelper.exists("gl_accountbook", filters)) {
                    this.addMessage(dataEntity, ResManager.loadKDString("组织“%1$s”已有账簿类型“%2$s”的会计账簿。", "AccountBookAddValidator_1",
                            GLApp.instance.oppluginModule(), org.getString("number"), bookType.getString("number")), ErrorLevel.Error);
                }
            }
        }
    }
}
