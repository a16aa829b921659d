/*
 * Stand-in for the accounting-integration module's cash-flow preset request: one voucher entry's
 * account (id and long number), assist group (id and value), debit/credit direction and the kind of
 * item asked for ("1" main item, "3" supplementary item). Equal requests are one key.
 */
package kd.bos.ext.fi.ai.presetcf;

import java.util.Objects;

public final class PresetCashFlowItemParam {
    private final long accountId;
    private final String accountLongNumber;
    private final long assgrpId;
    private final String assgrpValue;
    private final String dc;
    private final String type;

    private PresetCashFlowItemParam(long accountId, String accountLongNumber, long assgrpId, String assgrpValue, String dc, String type) {
        this.accountId = accountId;
        this.accountLongNumber = accountLongNumber;
        this.assgrpId = assgrpId;
        this.assgrpValue = assgrpValue;
        this.dc = dc;
        this.type = type;
    }

    public static PresetCashFlowItemParam create(long accountId, String accountLongNumber, long assgrpId, String assgrpValue, String dc,
            String type) {
        return new PresetCashFlowItemParam(accountId, accountLongNumber, assgrpId, assgrpValue, dc, type);
    }

    public String getAccountLongNumber() {
        return accountLongNumber;
    }

    public String getDc() {
        return dc;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PresetCashFlowItemParam)) {
            return false;
        }
        PresetCashFlowItemParam p = (PresetCashFlowItemParam) o;
        return accountId == p.accountId && assgrpId == p.assgrpId && Objects.equals(accountLongNumber, p.accountLongNumber)
                && Objects.equals(assgrpValue, p.assgrpValue) && Objects.equals(dc, p.dc) && Objects.equals(type, p.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accountId, accountLongNumber, assgrpId, assgrpValue, dc, type);
    }

    @Override
    public String toString() {
        return "PresetCashFlowItemParam[" + accountLongNumber + ", " + dc + ", " + type + "]";
    }
}
