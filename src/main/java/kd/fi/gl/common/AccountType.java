/*
 * The account-type categories of the chart of accounts (bd_accounttype.accounttype): the budget
 * categories of budget accounting are "A" (budget revenue), "B" (budget expenditure) and "C"
 * (budget balance). An account-type id is resolved to its category once per thread.
 */
package kd.fi.gl.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class AccountType {
    private static final String BUDGET_CATEGORIES = "ABC";

    private AccountType() {
    }

    /** True when the account type with this id is a budget category. */
    public static boolean isBudgetType(long accountTypeId) {
        return isBudgetProp(getCategory(accountTypeId));
    }

    /** True when the category code is a budget category. */
    public static boolean isBudgetProp(String category) {
        return category != null && category.length() == 1 && BUDGET_CATEGORIES.contains(category);
    }

    /** The category code of an account type, or null for id 0 or an unknown id. */
    public static String getCategory(long accountTypeId) {
        if (accountTypeId == 0) {
            return null;
        }
        Map<Long, String> categories = ThreadCache.get("gl-accounttype-category", HashMap::new);
        return categories.computeIfAbsent(accountTypeId, id -> {
            DynamicObject type = QueryServiceHelper.queryOne("bd_accounttype", "accounttype",
                    new QFilter("id", "=", id).toArray());
            return type == null ? null : type.getString("accounttype");
        });
    }
}
