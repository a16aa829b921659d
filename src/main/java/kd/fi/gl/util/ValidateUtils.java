/*
 * Checks of the accounts a period-end scheme names: an account must still exist and be enabled,
 * and an entry's currency must be one the account allows.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public final class ValidateUtils {

    private ValidateUtils() {
    }

    /** One message per account (paired with its label) that is missing or disabled. */
    public static List<String> validateAcctAvailable(Stream<Tuple<DynamicObject, String>> accounts) {
        List<String> messages = new ArrayList<>();
        accounts.forEach(account -> {
            DynamicObject acct = account.item1;
            if (acct == null) {
                messages.add(ResManager.loadKDString("“%s”不存在，请重新设置。", "ValidateUtils_0", "fi-gl-opplugin", account.item2));
            } else if ("0".equals(acct.getString("enable"))) {
                messages.add(ResManager.loadKDString("“%1$s”%2$s已禁用，请重新设置。", "ValidateUtils_1", "fi-gl-opplugin",
                        account.item2, acct.getString("number")));
            }
        });
        return messages;
    }

    /** A message when the account takes no currency, or only its listed ones and not this one. */
    public static Optional<String> checkLegalCurrency(DynamicObject account, long currencyId, long orgId, Long bookTypeId) {
        if (account == null || currencyId == 0) {
            return Optional.of(ResManager.loadKDString("币别不能为空。", "ValidateUtils_2", "fi-gl-opplugin"));
        }
        String acctCurrency = account.getString("acctcurrency");
        if ("nocurrency".equals(acctCurrency) || "descurrency".equals(acctCurrency) && account
                .getDynamicObjectCollection("currencyentry").stream().noneMatch(c -> c.getLong("currency_id") == currencyId)) {
            return Optional.of(ResManager.loadKDString("科目%s不核算该币别。", "ValidateUtils_3", "fi-gl-opplugin",
                    account.getString("number")));
        }
        return Optional.empty();
    }
}
