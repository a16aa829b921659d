/*
 * The common assists of an org's book of a book type: the rows of the book's common-assist entry
 * (gl_accountbook.comasstentryentity), in order; the n-th one is carried on voucher entries as
 * "comassist<n>", its values come from the entity that its common assist's valuesource names.
 */
package kd.fi.gl.comassist.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.vo.CommonAssist;

public class ComAssistTable {
    private final List<CommonAssist> commonAssists;

    private ComAssistTable(List<CommonAssist> commonAssists) {
        this.commonAssists = commonAssists;
    }

    public static ComAssistTable load(Long orgId, Long bookTypeId) {
        List<CommonAssist> assists = new ArrayList<>();
        for (DynamicObject book : BusinessDataServiceHelper.load("gl_accountbook", "comasstentryentity",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)})) {
            for (DynamicObject row : book.getDynamicObjectCollection("comasstentryentity")) {
                assists.add(new CommonAssist("comassist" + (assists.size() + 1), row.getString("commonassist.valuesource.number")));
            }
        }
        return new ComAssistTable(Collections.unmodifiableList(assists));
    }

    public List<CommonAssist> getCommonAssists() {
        return commonAssists;
    }
}
