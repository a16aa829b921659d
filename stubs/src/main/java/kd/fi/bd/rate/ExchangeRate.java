/* Stand-in for the finance base-data module's exchange rate: a direct rate (local = original x rate) and its calculator. */
package kd.fi.bd.rate;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ExchangeRate {
    private BigDecimal value;
    private RateType rateType;

    public void setDirectRate(BigDecimal value) {
        this.value = value;
        this.rateType = RateType.DIRECT;
    }

    public BigDecimal getValue() {
        return value;
    }

    public RateType getRateType() {
        return rateType;
    }

    public enum RateType {
        DIRECT("0");

        private final String strValue;

        RateType(String strValue) {
            this.strValue = strValue;
        }

        public String getStrValue() {
            return strValue;
        }

        public RateCalculator getRateCalculator() {
            return (rate, amount, scale) -> amount.multiply(rate).setScale(scale, RoundingMode.HALF_UP);
        }
    }

    public interface RateCalculator {
        BigDecimal calLocAmount(BigDecimal rate, BigDecimal amount, int scale);
    }
}
