/*
 * A voucher being generated (a new gl_voucher): head fields set one by one, entries added, and
 * the references that follow from the head (the org's book of the book type, its base currency)
 * loaded before it is saved.
 */
package kd.fi.gl.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;

public class VoucherInfo {
    private final DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
    private final List<VoucherEntryInfo> entries = new ArrayList<>();
    private final List<LocalCurrencyConfigVO> mulCur = new ArrayList<>();

    public DynamicObject getVoucher() {
        return voucher;
    }

    public void setDesc(String desc) {
        voucher.set("description", desc);
    }

    public void setBizDate(Date bizDate) {
        voucher.set("bizdate", bizDate);
    }

    public void setBookedDate(Date bookedDate) {
        voucher.set("bookeddate", bookedDate);
    }

    public void setPeriod(long periodId) {
        voucher.set("period", periodId);
    }

    public void setCreator(long userId) {
        voucher.set("creator", userId);
    }

    public void setAttachMent(int attachment) {
        voucher.set("attachment", attachment);
    }

    public void setStatus(String status) {
        voucher.set("billstatus", status);
    }

    public void setSourceSys(String sourceSys) {
        voucher.set("sourcesys", sourceSys);
    }

    public void setBookType(long bookTypeId) {
        voucher.set("booktype", bookTypeId);
    }

    public void setVoucherType(long voucherTypeId) {
        voucher.set("vouchertype", voucherTypeId);
    }

    public void setSourceType(String sourceType) {
        voucher.set("sourcetype", sourceType);
    }

    public void setOrg(long orgId) {
        voucher.set("org", orgId);
    }

    /** The extra local currencies the voucher's entries carry amounts in. */
    public void setMulCur(Collection<LocalCurrencyConfigVO> configs) {
        mulCur.clear();
        mulCur.addAll(configs);
    }

    /** Sets the book of the head's org and book type, and the book's base currency as the voucher's local currency. */
    public void loadRefence() {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "id,basecurrency", new QFilter[]{
                new QFilter("org", "=", voucher.getLong("org_id")), new QFilter("bookstype", "=", voucher.getLong("booktype_id"))});
        if (book != null) {
            voucher.set("book", book.getLong("id"));
            voucher.set("localcur", book.getLong("basecurrency"));
        }
    }

    /** A voucher with the same head (no entries). */
    public VoucherInfo copy() {
        VoucherInfo copy = new VoucherInfo();
        for (IDataEntityProperty p : voucher.getDynamicObjectType().getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) && p != voucher.getDynamicObjectType().getPrimaryKey()) {
                copy.voucher.set(p.getName(), voucher.get(p.getName()));
            }
        }
        copy.mulCur.addAll(mulCur);
        return copy;
    }

    public List<VoucherEntryInfo> getEntries() {
        return entries;
    }

    public VoucherEntryInfo createNewEntry() {
        DynamicObject entry = voucher.getDynamicObjectCollection("entries").addNew();
        VoucherEntryInfo entryInfo = new VoucherEntryInfo(entry);
        entries.add(entryInfo);
        return entryInfo;
    }
}
