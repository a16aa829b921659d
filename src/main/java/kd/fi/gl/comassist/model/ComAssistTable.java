/*
 * The common assists of an org's book of a book type: the rows of the book's common-assist entry
 * (gl_accountbook.comasstentryentity), in order; the n-th one is carried on voucher entries and
 * opening balances as "comassist<n>", its values come from the entity that its common assist's
 * valuesource names. A row marked isbalance
 * makes vouchers balance per value of that assist.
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
    private final List<CommonAssist> commonAssists;
    private final List<String> balancedCommonAssistKeys;

    ComAssistTable(List<CommonAssist> commonAssists, List<String> balancedCommonAssistKeys) {
        this.commonAssists = commonAssists;
        this.balancedCommonAssistKeys = balancedCommonAssistKeys;
    }

    public static ComAssistTable load(Long orgId, Long bookTypeId) {
        List<CommonAssist> assists = new ArrayList<>();
        List<String> balancedKeys = new ArrayList<>();
        for (DynamicObject book : BusinessDataServiceHelper.load("gl_accountbook", "comasstentryentity",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)})) {
            for (DynamicObject row : book.getDynamicObjectCollection("comasstentryentity")) {
                assists.add(new CommonAssist("comassist" + (assists.size() + 1), row.getString("commonassist.valuesource.number"),
                        row.getBoolean("isrequire"), row.getString("commonassist.name")));
                if (row.getBoolean("isbalance")) {
                    balancedKeys.add("comassist" + assists.size());
                }
            }
        }
        return new ComAssistTable(Collections.unmodifiableList(assists), Collections.unmodifiableList(balancedKeys));
    }

    /** The keys comassist1..n, n the most common assists any book carries; none while common assists are off. */
    public static List<String> getMaxCommonAssistKeys() {
        List<String> keys = new ArrayList<>();
        if (!CommonAssistUtil.isCommonAssistEnabled()) {
            return keys;
        }
        for (DynamicObject book : BusinessDataServiceHelper.load("gl_accountbook", "comasstentryentity", null)) {
            for (int i = keys.size() + 1; i <= book.getDynamicObjectCollection("comasstentryentity").size(); i++) {
                keys.add("comassist" + i);
            }
        }
        return keys;
    }

    /** The table of the org's book of the book type, when common assists are in use and the book has some. */
    public static Optional<ComAssistTable> get(Long orgId, Long bookTypeId) {
        return CommonAssistUtil.existCommonAssist(orgId, bookTypeId) ? Optional.of(load(orgId, bookTypeId)) : Optional.empty();
    }

    /** The common assists of the org's book of the book type in use; empty when there are none. */
    public static List<CommonAssist> getCommonAssists(long orgId, long bookTypeId) {
        return get(orgId, bookTypeId).map(ComAssistTable::getCommonAssists).orElse(Collections.emptyList());
    }

    public List<CommonAssist> getCommonAssists() {
        return commonAssists;
    }

    /** The keys ("comassist<n>") of the assists per whose values a voucher must balance. */
    public List<String> getBalancedCommonAssistKeys() {
        return balancedCommonAssistKeys;
    }

    /** The assists per whose values a voucher must balance, in order. */
    public List<CommonAssist> getBalancedCommonAssists() {
        List<CommonAssist> balanced = new ArrayList<>(balancedCommonAssistKeys.size());
        commonAssists.stream().filter(a -> balancedCommonAssistKeys.contains(a.getKey())).forEach(balanced::add);
        return balanced;
    }

    /** Tables are equal when their assists (key and value source) and balanced keys are. */
    @Override
    public boolean equals(Object o) {
        return o instanceof ComAssistTable && signature().equals(((ComAssistTable) o).signature());
    }

    @Override
    public int hashCode() {
        return signature().hashCode();
    }

    private List<String> signature() {
        List<String> signature = new ArrayList<>(balancedCommonAssistKeys);
        commonAssists.forEach(a -> signature.add(a.getKey() + "=" + a.getValueSource()));
        return signature;
    }
}
