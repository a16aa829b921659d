/*
 * Real-time book synchronisation: an org's book of one book type can be subscribed to by its book
 * of another type (gl_synbookscheme: org, source book type, target book type, trigger timing,
 * enabled). As a voucher is audited or posted, each enabled subscription of its org and book type
 * with that timing gets a copy of the voucher in the org's target book, saved (status A, its
 * cashier check unset as a new voucher's) through the voucher save operation; gl_voucher_relation
 * links the source voucher to each copy that saved; why a copy did not save is logged. A voucher
 * already copied into a book type is not copied there again.
 */
package kd.fi.gl.synbook;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.enums.synbook.TriggerTiming;

public final class VoucherRealTimeSynchronizer {
    private static final Log LOG = LogFactory.getLog(VoucherRealTimeSynchronizer.class);

    private VoucherRealTimeSynchronizer() {
    }

    public static void doSynchronize(DynamicObject[] vouchers, TriggerTiming timing) {
        List<DynamicObject> sources = new ArrayList<>();
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject voucher : vouchers) {
            long orgId = voucher.getLong("org_id");
            for (DynamicObject scheme : QueryServiceHelper.query("gl_synbookscheme", "destbooktype", new QFilter[] {
                    new QFilter("org", "=", orgId), new QFilter("srcbooktype", "=", voucher.getLong("booktype_id")),
                    new QFilter("triggertiming", "=", timing.name()), new QFilter("enable", "=", Boolean.TRUE)})) {
                long destBookType = scheme.getLong("destbooktype");
                DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "id",
                        new QFilter[] {new QFilter("org", "=", orgId), new QFilter("bookstype", "=", destBookType)});
                if (book != null && !copiedInto(voucher.getLong("id"), destBookType)) {
                    sources.add(voucher);
                    copies.add(copy(voucher, book.getLong("id"), destBookType));
                }
            }
        }
        if (copies.isEmpty()) {
            return;
        }
        OperationResult saved = OperationServiceHelper.executeOperate("save", "gl_voucher",
                copies.toArray(new DynamicObject[0]), OperateOption.create());
        saved.getAllErrorOrValidateInfo().forEach(error -> LOG.warn("book synchronisation ({}): {}", timing, error.getMessage()));
        List<DynamicObject> relations = new ArrayList<>();
        for (int i = 0; i < copies.size(); i++) {
            if (saved.getSuccessPkIds().contains(copies.get(i).getPkValue())) {
                DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("gl_voucher_relation");
                relation.set("srcvoucherid", sources.get(i).getLong("id"));
                relation.set("destvoucherid", copies.get(i).getLong("id"));
                relations.add(relation);
            }
        }
        SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
    }

    private static boolean copiedInto(long voucherId, long bookTypeId) {
        Set<Long> dests = new HashSet<>();
        QueryServiceHelper.query("gl_voucher_relation", "destvoucherid", new QFilter("srcvoucherid", "=", voucherId).toArray())
                .forEach(r -> dests.add(r.getLong("destvoucherid")));
        return !dests.isEmpty() && QueryServiceHelper.exists("gl_voucher",
                new QFilter[] {new QFilter("id", "in", dests), new QFilter("booktype", "=", bookTypeId)});
    }

    private static DynamicObject copy(DynamicObject voucher, long bookId, long bookTypeId) {
        DynamicObject copy = (DynamicObject) OrmUtils.clone(voucher, true, true);
        copy.set("book_id", bookId);
        copy.set("booktype_id", bookTypeId);
        copy.set("billstatus", "A");
        copy.set("ispost", false);
        copy.set("ischeck", "");
        for (String user : new String[] {"submitter", "auditor", "poster", "cashier"}) {
            copy.set(user + "_id", 0L);
        }
        copy.set("auditdate", null);
        copy.set("posttime", null);
        return copy;
    }
}
