/*
 * The common assists of an org's book of a book type: the rows of the book's common-assist entry
 * (gl_accountbook.comasstentryentity), in order; the n-th one is carried on voucher entries and
 * opening balances as "comassist<n>", its values come from the entity that its common assist's
 * valuesource names. Entries and balances carry at most MAX_KEYS of them.
 */
package kd.fi.gl.comassist.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.util.CommonAssistUtil;

public class ComAssistTable {
    private static final int MAX_KEYS = 2;

    private final List<CommonAssist> commonAssists;

    private ComAssistTable(List<CommonAssist> commonAssists) {
        this.commonAssists = commonAssists;
    }

    public static ComAssistTable load(Long orgId, Long bookTypeId) {
        List<CommonAssist> assists = new ArrayList<>();
        for (DynamicObject book : BusinessDataServiceHelper.load("gl_accountbook", "comasstentryentity",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)})) {
            for (DynamicObject row : book.getDynamicObjectCollection("comasstentryentity")) {
                assists.add(new CommonAssist("comassist" + (assists.size() + 1), row.getString("commonassist.valuesource.number"),
                        row.getBoolean("isrequire"), row.getString("commonassist.name")));
            }
        }
        return new ComAssistTable(Collections.unmodifiableList(assists));
    }

    /** The table of the org's book of the book type, when common assists are in use and the book has some. */
    public static Optional<ComAssistTable> get(Long orgId, Long bookTypeId) {
        return CommonAssistUtil.existCommonAssist(orgId, bookTypeId) ? Optional.of(load(orgId, bookTypeId)) : Optional.empty();
    }

    /** The common assists of the org's book of the book type in use; empty when there are none. */
    public static List<CommonAssist> getCommonAssists(long orgId, long bookTypeId) {
        return get(orgId, bookTypeId).map(ComAssistTable::getCommonAssists).orElse(Collections.emptyList());
    }

    /** Every common-assist key that an entry or a balance can carry: "comassist1" to "comassist<MAX_KEYS>". */
    public static List<String> getMaxCommonAssistKeys() {
        List<String> keys = new ArrayList<>(MAX_KEYS);
        for (int i = 1; i <= MAX_KEYS; i++) {
            keys.add("comassist" + i);
        }
        return keys;
    }

    public List<CommonAssist> getCommonAssists() {
        return commonAssists;
    }
}
