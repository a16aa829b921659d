/*
 * Stand-in for the finance base-data module's configuration of one further local currency: the
 * voucher-entry fields and the balance-log columns that carry its debit and credit amounts.
 */
package kd.fi.bd.business.vo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.fi.bd.consts.MCT;

public class LocalCurrencyConfigVO {
    private final Map<MCT, MetaField> voucherFields = new EnumMap<>(MCT.class);
    private final Map<MCT, MetaField> balanceLogFields = new EnumMap<>(MCT.class);

    public LocalCurrencyConfigVO(MetaField voucherDebit, MetaField voucherCredit, MetaField logDebit, MetaField logCredit) {
        voucherFields.put(MCT.DEBIT, voucherDebit);
        voucherFields.put(MCT.CREDIT, voucherCredit);
        balanceLogFields.put(MCT.DEBIT, logDebit);
        balanceLogFields.put(MCT.CREDIT, logCredit);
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
