/*
 * The amounts and dimensions of one adjustment line (or of one logged balance): account, assist
 * group, currency, unit, common assists, direction, rate, local, original and quantity, and the
 * currency type it belongs to ("BaseCurrency" or a local-currency configuration's number).
 */
package kd.fi.gl.finalprocess.info;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.fi.bd.rate.ExchangeRate;

/**
 * Made only through Builder, which fixes the currency type. Ids start at 0 and amounts at zero,
 * while dc, rate and rateType stay null until they are set.
 */
public class AmountInfo {
    private final String mulCurType;
    private Long accountId = 0L;
    private Long assgrpId = 0L;
    private Long crrencyId = 0L;
    private Long unitId = 0L;
    /**
     * Common-assist ids keyed by an integer index. The setter replaces the map with the caller's
     * own object.
     */
    private Map<Integer, Long> comAssistIdMap = new HashMap<>(8);
    /**
     * DimensionSumBalacneInfo.update treats "-1" as credit and negates the local amount; any other
     * value, null included, counts as debit.
     */
    private String dc;
    private BigDecimal rate;
    private ExchangeRate.RateType rateType;
    private BigDecimal locAmount = BigDecimal.ZERO;
    private BigDecimal oriAmount = BigDecimal.ZERO;
    private BigDecimal qty = BigDecimal.ZERO;

    private AmountInfo(String mulCurType) {
        this.mulCurType = mulCurType;
    }

    public String getMulCurType() {
        return mulCurType;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Long getAssgrpId() {
        return assgrpId;
    }

    public void setAssgrpId(Long assgrpId) {
        this.assgrpId = assgrpId;
    }

    public Long getCrrencyId() {
        return crrencyId;
    }

    public void setCrrencyId(Long crrencyId) {
        this.crrencyId = crrencyId;
    }

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public Map<Integer, Long> getComAssistIdMap() {
        return comAssistIdMap;
    }

    public void setComAssistIdMap(Map<Integer, Long> comAssistIdMap) {
        this.comAssistIdMap = comAssistIdMap;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public ExchangeRate.RateType getRateType() {
        return rateType;
    }

    public void setRateType(ExchangeRate.RateType rateType) {
        this.rateType = rateType;
    }

    public BigDecimal getLocAmount() {
        return locAmount;
    }

    public void setLocAmount(BigDecimal locAmount) {
        this.locAmount = locAmount;
    }

    public BigDecimal getOriAmount() {
        return oriAmount;
    }

    public void setOriAmount(BigDecimal oriAmount) {
        this.oriAmount = oriAmount;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public static class Builder {
        private String mulCurType;

        /** The currency type; none (null) is the base currency. */
        public Builder mulCurType(String mulCurType) {
            this.mulCurType = mulCurType;
            return this;
        }

        public AmountInfo build() {
            // A null type becomes "BaseCurrency", the key AdjustSchemeInfo uses for the base
            // voucher and its sums.
            return new AmountInfo(mulCurType == null ? "BaseCurrency" : mulCurType);
        }
    }
}
