/*
 * One extra local currency of an org's book type as the voucher checks see it: a local-currency
 * configuration in use that has its own amount fields on voucher entries (debitlocal and
 * creditlocal + its field suffix). It names its currency, the voucher field that shows that
 * currency, and whether its amounts are converted from the base-currency amounts or from the
 * original ones. The voucher amount fields of the configurations in use are entry
 * debitlocal/creditlocal/localrate and the voucher's localcur, each with the configuration's suffix.
 */
package kd.fi.gl.business.service.voucher.mc;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.MCT;
import kd.fi.bd.enums.ConversionMethod;
import kd.fi.gl.business.vo.voucher.AmountField;

public class MulLocalConfig {
    private final LocalCurrencyConfigVO config;

    private MulLocalConfig(LocalCurrencyConfigVO config) {
        this.config = config;
    }

    /** The org's book type's configurations in use that have their own amount fields. */
    public static List<MulLocalConfig> getEnabledConfigs(long orgId, long bookTypeId) {
        Set<String> withFields = LocalCurrencyConfigService.queryEnableCurrencies().stream()
                .map(LocalCurrencyConfigVO::getNumber).collect(Collectors.toSet());
        return LocalCurrencyConfigService.queryEnableCurrencies(orgId, bookTypeId).stream()
                .filter(c -> withFields.contains(c.getNumber())).map(MulLocalConfig::new).collect(Collectors.toList());
    }

    /** The voucher field that shows this local currency. */
    public String getCurrencyField() {
        return config.getCurrencyField();
    }

    public long getCurrencyId(long orgId, long bookTypeId) {
        return config.getCurrencyId(orgId, bookTypeId);
    }

    /**
     * Whether the amounts in this currency are converted from the base-currency amounts (else from
     * the original amounts). The configuration holds one method per org and book type, whatever
     * the voucher's source type.
     */
    public boolean isUsingLocalCalcMulLocal(long orgId, long bookTypeId, String sourceType) {
        return config.getConversionMethod(orgId, bookTypeId) == ConversionMethod.BASE;
    }

    /** The debit and credit amount fields of this currency on voucher entries. */
    public AmountField getAmountField() {
        return new AmountField(config.getVoucherField(MCT.DEBIT).getMetaId(), config.getVoucherField(MCT.CREDIT).getMetaId());
    }

    /** Of every configuration in use. */
    public static AmountField[] getEnabledAmountFields() {
        return toFields(LocalCurrencyConfigService.queryEnableCurrencies());
    }

    /** Of the configurations in use in the org's book type. */
    public static AmountField[] getEnabledLocalAmountFields(long orgId, long bookTypeId) {
        return toFields(LocalCurrencyConfigService.queryEnableCurrencies(orgId, bookTypeId));
    }

    private static AmountField[] toFields(List<LocalCurrencyConfigVO> configs) {
        return configs.stream().map(c -> {
            String suffix = c.getVoucherField(MCT.DEBIT).getMetaId().substring(MCT.DEBIT.getBaseField().length());
            return new AmountField(c.getVoucherField(MCT.DEBIT).getMetaId(), c.getVoucherField(MCT.CREDIT).getMetaId(),
                    c.getVoucherField(MCT.EX_RATE).getMetaId(), "localcur" + suffix);
        }).toArray(AmountField[]::new);
    }
}
