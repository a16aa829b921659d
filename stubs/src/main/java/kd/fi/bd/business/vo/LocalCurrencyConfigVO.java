/*
 * Stand-in for the finance base-data module's local-currency configuration, a bd_localcurrencyconfig
 * row: a numbered extra local currency of an org's book type, the entity and field that keep it,
 * whether it is in use, its currency and conversion method, and the suffix of its own amount fields
 * (endlocal + suffix in balances, debitlocal/creditlocal/localrate + suffix on voucher entries and
 * in balance logs).
 */
package kd.fi.bd.business.vo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.consts.MCT;
import kd.fi.bd.enums.ConversionMethod;

public class LocalCurrencyConfigVO {
    private final DynamicObject row;

    public LocalCurrencyConfigVO(DynamicObject row) {
        this.row = row;
    }

    public String getNumber() {
        return row.getString("number");
    }

    public String getCurrencyField() {
        return row.getString("currencyfield");
    }

    public boolean isEnabled() {
        return row.getBoolean("enable");
    }

    public long getCurrencyId(long orgId, long bookTypeId) {
        return row.getLong("currency");
    }

    public ConversionMethod getConversionMethod(long orgId, long bookTypeId) {
        return ConversionMethod.of(row.getString("conversionmethod"));
    }

    public MetaField getBalanceField(MCT type) {
        return field(type);
    }

    public MetaField getBalanceLogField(MCT type) {
        return field(type);
    }

    public MetaField getVoucherField(MCT type) {
        return field(type);
    }

    public Collection<MetaField> getVoucherFields(MCT... types) {
        List<MetaField> fields = new ArrayList<>(types.length);
        for (MCT type : types) {
            fields.add(field(type));
        }
        return fields;
    }

    /** The opening-balance (gl_initbalance) fields of the kinds, joined by commas. */
    public String getOrmInitBalanceFields(MCT[] types) {
        List<String> names = new ArrayList<>(types.length);
        for (MCT type : types) {
            names.add(field(type).getMetaId());
        }
        return String.join(",", names);
    }

    private MetaField field(MCT type) {
        String name = type.getBaseField() + row.getString("fieldsuffix");
        return new MetaField(name, "f" + name);
    }
}
