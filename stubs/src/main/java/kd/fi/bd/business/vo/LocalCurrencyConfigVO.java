/*
 * Stand-in for the finance base-data module's local-currency configuration: one enabled extra
 * local currency of an org's book type (a bd_localcurrencyconfig row): its type number, currency,
 * conversion method, and the suffix of its own amount fields (endlocal + suffix in balances,
 * debitlocal/creditlocal/localrate + suffix on voucher entries).
 */
package kd.fi.bd.business.vo;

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

    public long getCurrencyId(long orgId, long bookTypeId) {
        return row.getLong("currency");
    }

    public ConversionMethod getConversionMethod(long orgId, long bookTypeId) {
        return ConversionMethod.of(row.getString("conversionmethod"));
    }

    public Field getBalanceField(MCT type) {
        return new Field(type.getBaseField() + row.getString("fieldsuffix"));
    }

    public Field getVoucherField(MCT type) {
        return new Field(type.getBaseField() + row.getString("fieldsuffix"));
    }

    public static class Field {
        private final String metaId;

        Field(String metaId) {
            this.metaId = metaId;
        }

        public String getMetaId() {
            return metaId;
        }
    }
}
