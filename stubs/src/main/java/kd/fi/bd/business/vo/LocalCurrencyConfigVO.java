/*
 * Stand-in for the finance base-data local-currency configuration: a numbered local currency that
 * an entity keeps in one of its fields, whether it is in use yet, and the voucher-entry fields and
 * balance-log columns that carry its debit and credit amounts (this host's configurations name none).
 */
package kd.fi.bd.business.vo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.fi.bd.consts.MCT;

public class LocalCurrencyConfigVO {
    private final String number;
    private final String currencyField;
    private final boolean enabled;
    private final Map<MCT, MetaField> voucherFields = new EnumMap<>(MCT.class);
    private final Map<MCT, MetaField> balanceLogFields = new EnumMap<>(MCT.class);

    public LocalCurrencyConfigVO(String number, String currencyField, boolean enabled) {
        this.number = number;
        this.currencyField = currencyField;
        this.enabled = enabled;
    }

    public String getNumber() {
        return number;
    }

    public String getCurrencyField() {
        return currencyField;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Collection<MetaField> getVoucherFields(MCT... sides) {
        List<MetaField> fields = new ArrayList<>(sides.length);
        for (MCT side : sides) {
            fields.add(voucherFields.get(side));
        }
        return fields;
    }

    public MetaField getVoucherField(MCT side) {
        return voucherFields.get(side);
    }

    public MetaField getBalanceLogField(MCT side) {
        return balanceLogFields.get(side);
    }
}
