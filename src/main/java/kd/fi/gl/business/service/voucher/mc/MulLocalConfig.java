/*
 * The voucher amount fields of the extra local currencies in use (bd_localcurrencyconfig): entry
 * debitlocal/creditlocal/localrate and the voucher's localcur, each with the configuration's suffix.
 */
package kd.fi.gl.business.service.voucher.mc;

import java.util.List;

import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.MCT;
import kd.fi.gl.business.vo.voucher.AmountField;

public class MulLocalConfig {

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
