/*
 * Names one debit/credit amount pair of a voucher entry, e.g. the local amounts debitlocal and
 * creditlocal. getDebitField and getCreditField give the entry property names, read from an entry
 * object; getDebitProp and getCreditProp give the same properties as paths from the voucher
 * ("entries.debitlocal"), the names under which a voucher query returns them. An extra local
 * currency's amounts also name their entry exchange-rate field and the voucher's currency field.
 */
package kd.fi.gl.business.vo.voucher;

public class AmountField {
    private static final String ENTRIES = "entries";
    /** The base-currency (local) amounts. */
    public static final AmountField LOCAL = new AmountField("debitlocal", "creditlocal");
    /** The original-currency amounts. */
    public static final AmountField ORIGINAL = new AmountField("debitori", "creditori");

    private final String debitField;
    private final String creditField;

    private String exRateField;
    private EntryProp currencyField;

    public AmountField(String debitField, String creditField) {
        this.debitField = debitField;
        this.creditField = creditField;
    }

    public AmountField(String debitField, String creditField, String exRateField, String currencyField) {
        this(debitField, creditField);
        this.exRateField = exRateField;
        this.currencyField = new EntryProp(currencyField);
    }

    public String getExRateField() {
        return exRateField;
    }

    /** The voucher's currency field of these amounts. */
    public EntryProp getCurrencyField() {
        return currencyField;
    }

    public String getDebitField() {
        return debitField;
    }

    public String getCreditField() {
        return creditField;
    }

    public EntryProp getDebitProp() {
        return new EntryProp(debitField);
    }

    public EntryProp getCreditProp() {
        return new EntryProp(creditField);
    }

    /** A property of the voucher's entries. */
    public static class EntryProp {
        private final String name;

        EntryProp(String name) {
            this.name = name;
        }

        public String getField() {
            return name;
        }

        /** The path from the voucher, e.g. "entries.debitlocal". */
        public String toFullName() {
            return ENTRIES + "." + name;
        }
    }
}
