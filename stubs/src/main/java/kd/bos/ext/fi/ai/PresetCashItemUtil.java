/*
 * Stand-in for the accounting-integration module's cash-flow preset lookup. The preset rules are
 * the rows of gl_presetcashflowitem: an org (0 for every org), an account table, an account, a
 * direction (blank for both), the kind of item ("1" main, "3" supplementary) and the cash-flow item
 * to preset. A request matches a rule of its kind and direction whose account is the entry's
 * account or one of its parents (by long number); the rule with the deepest account wins, an org's
 * own rule before a rule for every org. Rules are not limited by period here.
 */
package kd.bos.ext.fi.ai;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PresetCashItemUtil {

    public static Map<PresetCashFlowItemParam, Long> batchGetCashFlowItemIds(List<PresetCashFlowItemParam> params, long orgId,
            long accountTableId, long periodId) {
        Map<PresetCashFlowItemParam, Long> result = new HashMap<>(params.size());
        if (params.isEmpty()) {
            return result;
        }
        DynamicObjectCollection rules = QueryServiceHelper.query("gl_presetcashflowitem",
                "org, account.longnumber longnumber, entrydc, type, cashflowitem",
                new QFilter[]{new QFilter("org", "in", Arrays.asList(orgId, 0L)), new QFilter("accounttable", "=", accountTableId)});
        for (PresetCashFlowItemParam param : params) {
            DynamicObject best = null;
            for (DynamicObject rule : rules) {
                if (matches(rule, param) && (best == null || better(rule, best))) {
                    best = rule;
                }
            }
            if (best != null && best.getLong("cashflowitem") != 0L) {
                result.put(param, best.getLong("cashflowitem"));
            }
        }
        return result;
    }

    private static boolean matches(DynamicObject rule, PresetCashFlowItemParam param) {
        String ruleDc = rule.getString("entrydc");
        String ruleAccount = rule.getString("longnumber");
        String account = param.getAccountLongNumber();
        return rule.getString("type").equals(param.getType())
                && (ruleDc == null || ruleDc.isEmpty() || ruleDc.equals(param.getDc()))
                && ruleAccount != null && !ruleAccount.isEmpty() && account != null
                && (account.equals(ruleAccount) || account.startsWith(ruleAccount)
                        && !Character.isLetterOrDigit(account.charAt(ruleAccount.length())));
    }

    private static boolean better(DynamicObject rule, DynamicObject best) {
        int depth = rule.getString("longnumber").length() - best.getString("longnumber").length();
        return depth > 0 || depth == 0 && best.getLong("org") == 0L && rule.getLong("org") != 0L;
    }
}
