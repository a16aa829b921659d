/*
 * The kinds of write-off (reversal) of a voucher: RED, the red reversal, books the voucher's
 * entries again with negated amounts (what is left of each entry to reverse) in the same direction.
 */
package kd.fi.gl.enums;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.business.vo.voucher.AmountField;
import kd.fi.gl.common.WriteOffBalance;

public enum WriteOffTypeEnum {
    RED("1", (balance, localAmountFields, newEntry) -> {
        DynamicObject entry = balance.getEntry();
        BigDecimal rate = balance.getRemainingRate();
        newEntry.set("entrydc", entry.getString("entrydc"));
        for (String field : new String[] {"debitori", "creditori", "debitlocal", "creditlocal", "quantity"}) {
            newEntry.set(field, negate(entry.getBigDecimal(field), rate));
        }
        for (AmountField amountField : localAmountFields) {
            newEntry.set(amountField.getDebitField(), negate(entry.getBigDecimal(amountField.getDebitField()), rate));
            newEntry.set(amountField.getCreditField(), negate(entry.getBigDecimal(amountField.getCreditField()), rate));
        }
    });

    private final String code;
    private final EntryAmountSetter entryAmountSetter;

    WriteOffTypeEnum(String code, EntryAmountSetter entryAmountSetter) {
        this.code = code;
        this.entryAmountSetter = entryAmountSetter;
    }

    public String getCode() {
        return code;
    }

    public EntryAmountSetter getEntryAmountSetter() {
        return entryAmountSetter;
    }

    private static BigDecimal negate(BigDecimal value, BigDecimal rate) {
        return value.multiply(rate).setScale(value.scale(), RoundingMode.HALF_UP).negate();
    }

    /** Sets a reversal entry's amounts from the balance of the source entry it reverses. */
    public interface EntryAmountSetter {
        void setValue(WriteOffBalance balance, AmountField[] localAmountFields, DynamicObject newEntry);
    }
}
