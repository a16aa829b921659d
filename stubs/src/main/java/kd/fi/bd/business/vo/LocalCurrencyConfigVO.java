/* Stand-in for the finance base-data local-currency configuration: a numbered local currency that an entity keeps in one of its fields, and whether it is in use yet. */
package kd.fi.bd.business.vo;

public class LocalCurrencyConfigVO {
    private final String number;
    private final String currencyField;
    private final boolean enabled;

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
}
