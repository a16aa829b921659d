/*
 * Checks the cash-flow data of one voucher entry and returns a ValidateResult that carries at most
 * one error message. The three-argument validate works on an entry wrapper. The four-argument
 * overload forwards to it when that wrapper exists, and otherwise repeats the same checks against
 * the row wrapper. The checks run in a fixed order: the main item's state, the supplementary
 * item's state, amounts entered without an item, account kind against the local-set rule, the
 * book's cash-flow start period, budget accounts, the assist dimension, and finally the
 * original-currency rules. The first failure returns at once, so later checks never see an entry
 * that failed an earlier one.
 */
package kd.fi.gl.voucher.validate.entry;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bd.util.BDUtil;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.interfaces.service.cf.ICashFlowOriginalCurrencyService;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.AccountWrapper;
import kd.fi.gl.voucher.validate.VchDynWrapper;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;
import kd.fi.gl.wrap.DynWrapper;

/**
 * 此校验器：检查凭证内每一个分录行的现金流量数据
 */
public class CashFlowValidator implements IVchEntryValidator {

    /**
     * Returns an empty result when every check passes. Each failed check returns through
     * setErrorMsg with a message loaded by resource key, so a caller only ever sees the first
     * problem found.
     */
    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vch, VchEntryWrapper vred, VoucherContext context) {
        final ValidateResult result = ValidateResult.create();
        final DynWrapper mainCfItem = vred.getCfMainItem();
        // A null main item skips every main-item check, because each condition tests for null
        // first.
        if (mainCfItem != null && !mainCfItem.getBoolean("enable")) {
            return result.setErrorMsg(ResManager.loadKDString("\u4e3b\u8868\u9879\u76ee\u5df2\u7981\u7528\u3002", "CashFlowValidator_0", GLApp.instance.oppluginModule()));
        }
        if (mainCfItem != null && !mainCfItem.getBoolean("isleaf")) {
            return result.setErrorMsg(ResManager.loadKDString("\u4e3b\u8868\u9879\u76ee\u4e0d\u662f\u660e\u7ec6\u9879\u3002", "CashFlowValidator_5", GLApp.instance.oppluginModule()));
        }
        // Only the exact direction value "b" is rejected; any other value, including null, passes.
        if (mainCfItem != null && "b".equals(mainCfItem.getString("direction"))) {
            // 主表项目为收支双向时，返回错误信息
            return result.setErrorMsg(ResManager.loadKDString("\u4e3b\u8868\u9879\u76ee\u65b9\u5411\u4e3a\u6d41\u5165\u6d41\u51fa\u3002", "CashFlowValidator_7", GLApp.instance.oppluginModule()));
        }
        // The item's validity window is compared with the end date of the voucher's period, not
        // the posting date. An item whose window closes before the period ends is rejected, even
        // if it was valid earlier in that period.
        if (mainCfItem != null && !BDUtil.dateInRange(vch.getVchDynWrapper().getPeriod().getDate("enddate"), mainCfItem.getDate("startdate"), mainCfItem.getDate("enddate"))) {
            // "主表项目"在该会计期间下无效。
            return result.setErrorMsg(ResManager.loadKDString("\u201c\u4e3b\u8868\u9879\u76ee\u201d\u5728\u8be5\u8bb0\u8d26\u671f\u95f4\u4e0b\u65e0\u6548\u3002", "CashFlowValidator_15", GLApp.instance.oppluginModule()));
        }

        // The supplementary item runs its own chain only after the main item has passed: it must
        // be enabled, a leaf, not flagged isprefit, and not of type "1".
        final DynWrapper suppCfItem = vred.getSuppCfItem();
        if (suppCfItem != null && !suppCfItem.getBoolean("enable")) {
            return result.setErrorMsg(ResManager.loadKDString("\u9644\u8868\u9879\u76ee\u5df2\u7981\u7528\u3002", "CashFlowValidator_1", GLApp.instance.oppluginModule()));
        }
        if (suppCfItem != null && !suppCfItem.getBoolean("isleaf")) {
            return result.setErrorMsg(ResManager.loadKDString("\u9644\u8868\u9879\u76ee\u4e0d\u662f\u660e\u7ec6\u9879\u3002", "CashFlowValidator_6", GLApp.instance.oppluginModule()));
        }
        if (suppCfItem != null && suppCfItem.getBoolean("isprefit")) {
            return result.setErrorMsg(ResManager.loadKDString("\u9644\u8868\u9879\u76ee\u4e3a\u51c0\u5229\u6da6\u3002", "CashFlowValidator_10", GLApp.instance.oppluginModule()));
        }
        // The code treats type "1" as not allowed in the supplementary slot, whatever the item's
        // other flags are.
        if (suppCfItem != null && "1".equals(suppCfItem.getString("type"))) {
            return result.setErrorMsg(ResManager.loadKDString("\u8865\u5145\u8d44\u6599\u7981\u6b62\u6307\u5b9a\u4e3b\u8868\u9879\u76ee\uff0c\u8bf7\u6307\u5b9a\u6b63\u786e\u7684\u9879\u76ee\u3002", "CashFlowValidator_14",
                    GLApp.instance.oppluginModule()));
        }

        // 若未录入主表/附表，对应金额必须是0
        if (mainCfItem == null && vred.getMainCfAmt().signum() != 0) {
            // signum ignores scale, so 0.00 counts as zero. An amount of 5.00 with no main item
            // fails here. The amount is dereferenced without a null check, so the wrapper must
            // supply a non-null value.
            final String msg = ResManager.loadKDString("\u672a\u5f55\u5165\u4e3b\u8868\u9879\u76ee\uff0c\u4f46\u5bf9\u5e94\u91d1\u989d\u4e0d\u4e3a0\u3002", "CashFlowValidator_2", GLApp.instance.oppluginModule());
            return result.setErrorMsg(msg);
        }

        // Applies the same rule to the supplementary amount, and is reached only when the main
        // amount passes.
        if (suppCfItem == null && vred.getSuppCfAmt().signum() != 0) {
            final String msg = ResManager.loadKDString("\u672a\u5f55\u5165\u8865\u5145\u8d44\u6599\uff0c\u4f46\u5bf9\u5e94\u91d1\u989d\u4e0d\u4e3a0\u3002", "CashFlowValidator_3", GLApp.instance.oppluginModule());
            return result.setErrorMsg(msg);
        }

        final AccountWrapper account = vred.getAccount();
        final VchDynWrapper voucher = vch.getVchDynWrapper();
        // isLocalSet reverses the account rule. Outside a local set, a cash account may carry
        // neither item. Inside one, the next check allows a main item only on a cash account. For
        // example, a local-set voucher whose non-cash account has only a supplementary item passes
        // both checks.
        if (account.isCash() && (mainCfItem != null || suppCfItem != null) && !vch.isLocalSet()) {
            return result.setErrorMsg(ResManager.loadKDString("\u73b0\u91d1\u79d1\u76ee\uff0c\u4e0d\u5141\u8bb8\u6307\u5b9a\u73b0\u91d1\u6d41\u91cf\u9879\u76ee\u3002", "CashFlowValidator_4", GLApp.instance.oppluginModule()));
        }
        if (vch.isLocalSet() && mainCfItem != null && !account.isCash()) {
            return result.setErrorMsg(ResManager.loadKDString("\u975e\u73b0\u91d1\u79d1\u76ee\uff0c\u4e0d\u5141\u8bb8\u6307\u5b9a\u4e3b\u8868\u9879\u76ee\u3002", "CashFlowValidator_12", GLApp.instance.oppluginModule()));
        }
        // book_id is read from the underlying DynamicObject and period_id through the wrapper.
        // When permitDesignCashflow returns false, any entry carrying an item fails, but an entry
        // with neither item still passes.
        if (!CashFlowItemHelper.permitDesignCashflow(voucher.getDyn().getLong("book_id"), voucher.getLong("period_id")) && (mainCfItem != null
                || suppCfItem != null)) {
            return result.setErrorMsg(ResManager.loadKDString("\u8d26\u7c3f\u672a\u8bbe\u7f6e\u73b0\u91d1\u6d41\u91cf\u542f\u7528\u671f\u95f4\uff0c\u6216\u73b0\u91d1\u6d41\u91cf\u542f\u7528\u671f\u95f4\u5927\u4e8e\u51ed\u8bc1\u6240\u5c5e\u4f1a\u8ba1\u671f\u95f4\uff0c\u4e0d\u5141\u8bb8\u5f55\u5165\u73b0\u91d1\u6d41\u91cf\u3002",
                    "CashFlowValidator_9", GLApp.instance.oppluginModule()));
        }
        // A budget-type account may not carry either item, whatever the local-set state.
        if (AccountType.isBudgetProp(account.getAccountType()) && (mainCfItem != null || suppCfItem != null)) {
            return result.setErrorMsg(ResManager.loadKDString("\u9884\u7b97\u79d1\u76ee\u4e0d\u5141\u8bb8\u6307\u5b9a\u73b0\u91d1\u6d41\u91cf\u9879\u76ee\u3002", "CashFlowValidator_8", GLApp.instance.oppluginModule()));
        }
        // When a main item's isassist flag is false, no assist group may be attached. An id of 0
        // or less counts as none.
        if (mainCfItem != null && !mainCfItem.getBoolean("isassist") && vred.getLong("maincfassgrp_id") > 0) {
            return result.setErrorMsg(ResManager.loadKDString("\u4e3b\u8868\u9879\u76ee\u65e0\u6838\u7b97\u7ef4\u5ea6\uff0c\u4f46\u662f\u51ed\u8bc1\u5f55\u5165\u4e86\u4e3b\u8868\u9879\u76ee\u6838\u7b97\u7ef4\u5ea6\u3002", "CashFlowValidator_11", GLApp.instance.oppluginModule()));
        }

        // 现金流量原币校验
        long orgId = vch.getOrgId(); // 核算主体
        // These ids come from the voucher wrapper's own getters, not from the DynWrapper used
        // above, and they feed enableState. The service is fetched on every call, but only after
        // all earlier checks have passed.
        long bookId = vch.getBookTypeId(); // 账簿类型
        long periodId = vch.getPeriodId();
        boolean enable = ((ICashFlowOriginalCurrencyService) GLServiceFactory.getService(ICashFlowOriginalCurrencyService.class)).enableState(orgId, bookId, periodId);
        // When the service reports enabled, a currency id of 0 means no currency was chosen, and
        // that is an error only if the entry carries some item.
        if (enable) {
            // 原币开关开启时，录入了现金流量项目则必须录入币种
            if ((null != vred.getMainCfItem() || null != vred.getSuppCfItem()) && 0L == vred.getCfOriCurrencyId()) {
                return result
                        .setErrorMsg(ResManager.loadKDString("\u73b0\u91d1\u6d41\u91cf\u5df2\u542f\u7528\u539f\u5e01\uff0c\u8bf7\u5f55\u5165\u73b0\u91d1\u6d41\u91cf\u201c\u5e01\u79cd\u201d\u3002", "CashFlowValidator_18", GLApp.instance.oppluginModule()));
            }
        } else {
            // 未启用，如果存在原币数据，就报错
            if ((null != vred.getMainCfItem() && null != vred.getMainCfOriAmt() && vred.getMainCfOriAmt().compareTo(BigDecimal.ZERO) != 0)
                    || (null != vred.getSuppCfItem() && null != vred.getSuppCfOriAmt() && vred.getSuppCfOriAmt().compareTo(BigDecimal.ZERO) != 0)
                    || 0L != vred.getCfOriCurrencyId()) {
                // When disabled, an original amount counts only if its item is present and the
                // amount is non-null and non-zero. Any non-zero currency id fails even with no
                // items. For example, a main item with original amount 0.00 and currency 0 passes.
                return result.setErrorMsg(ResManager
                        .loadKDString("\u51ed\u8bc1\u201c\u8bb0\u8d26\u65e5\u671f\u201d\u6240\u5728\u5e74\u5ea6\u672a\u542f\u7528\u73b0\u91d1\u6d41\u91cf\u539f\u5e01\uff0c\u4e0d\u5141\u8bb8\u5f55\u5165\u73b0\u91d1\u6d41\u91cf\u539f\u5e01\u6570\u636e\uff0c\u8bf7\u6e05\u9664\u540e\u91cd\u65b0\u63d0\u4ea4\u3002", "CashFlowValidator_19",
                                GLApp.instance.oppluginModule()));
            }
        }

        // Reaching this point means no check failed, so the result has no message set.
        return result;
    }

    /**
     * A non-null entry wrapper is handed entirely to the three-argument validate, and the row
     * argument is then ignored.
     */
    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vch, VchEntryWrapper vred, VoucherRowWrapper row, VoucherContext context) {
        if (vred != null) {
            return validate(vch, vred, context);
        } else {
            final ValidateResult result = ValidateResult.create();
            // This branch repeats the entry-wrapper checks in the same order with the same message
            // keys, but reads the items as raw DynamicObjects from the row. A change to one path
            // has to be mirrored in the other for both to report alike.
            final DynamicObject mainCfItem = row.getMainCfItem();
            if (mainCfItem != null && !mainCfItem.getBoolean("enable")) {
                return result.setErrorMsg(ResManager.loadKDString("\u4e3b\u8868\u9879\u76ee\u5df2\u7981\u7528\u3002", "CashFlowValidator_0", GLApp.instance.oppluginModule()));
            }
            if (mainCfItem != null && !mainCfItem.getBoolean("isleaf")) {
                return result.setErrorMsg(ResManager.loadKDString("\u4e3b\u8868\u9879\u76ee\u4e0d\u662f\u660e\u7ec6\u9879\u3002", "CashFlowValidator_5", GLApp.instance.oppluginModule()));
            }
            if (mainCfItem != null && "b".equals(mainCfItem.getString("direction"))) {
                // 主表项目为收支双向时，返回错误信息
                return result.setErrorMsg(ResManager.loadKDString("\u4e3b\u8868\u9879\u76ee\u65b9\u5411\u4e3a\u6d41\u5165\u6d41\u51fa\u3002", "CashFlowValidator_7", GLApp.instance.oppluginModule()));
            }
            if (mainCfItem != null && !BDUtil.dateInRange(vch.getVchDynWrapper().getPeriod().getDate("enddate"), mainCfItem.getDate("startdate"), mainCfItem.getDate("enddate"))) {
                // "主表项目"在该会计期间下无效。
                return result.setErrorMsg(ResManager.loadKDString("\u201c\u4e3b\u8868\u9879\u76ee\u201d\u5728\u8be5\u8bb0\u8d26\u671f\u95f4\u4e0b\u65e0\u6548\u3002", "CashFlowValidator_15", GLApp.instance.oppluginModule()));
            }

            final DynamicObject suppCfItem = row.getSuppCfItem();
            if (suppCfItem != null && !suppCfItem.getBoolean("enable")) {
                return result.setErrorMsg(ResManager.loadKDString("\u9644\u8868\u9879\u76ee\u5df2\u7981\u7528\u3002", "CashFlowValidator_1", GLApp.instance.oppluginModule()));
            }
            if (suppCfItem != null && !suppCfItem.getBoolean("isleaf")) {
                return result.setErrorMsg(ResManager.loadKDString("\u9644\u8868\u9879\u76ee\u4e0d\u662f\u660e\u7ec6\u9879\u3002", "CashFlowValidator_6", GLApp.instance.oppluginModule()));
            }
            if (suppCfItem != null && suppCfItem.getBoolean("isprefit")) {
                return result.setErrorMsg(ResManager.loadKDString("\u9644\u8868\u9879\u76ee\u4e3a\u51c0\u5229\u6da6\u3002", "CashFlowValidator_10", GLApp.instance.oppluginModule()));
            }
            if (suppCfItem != null && "1".equals(suppCfItem.getString("type"))) {
                return result.setErrorMsg(ResManager.loadKDString("\u8865\u5145\u8d44\u6599\u7981\u6b62\u6307\u5b9a\u4e3b\u8868\u9879\u76ee\uff0c\u8bf7\u6307\u5b9a\u6b63\u786e\u7684\u9879\u76ee\u3002", "CashFlowValidator_14",
                        GLApp.instance.oppluginModule()));
            }

            // 若未录入主表/附表，对应金额必须是0
            if (mainCfItem == null && row.getMainCfAmt().signum() != 0) {
                // As in the entry path, the row's amount is dereferenced directly, so the row must
                // supply non-null amounts.
                final String msg = ResManager.loadKDString("\u672a\u5f55\u5165\u4e3b\u8868\u9879\u76ee\uff0c\u4f46\u5bf9\u5e94\u91d1\u989d\u4e0d\u4e3a0\u3002", "CashFlowValidator_2", GLApp.instance.oppluginModule());
                return result.setErrorMsg(msg);
            }

            if (suppCfItem == null && row.getSuppCfAmt().signum() != 0) {
                final String msg = ResManager.loadKDString("\u672a\u5f55\u5165\u8865\u5145\u8d44\u6599\uff0c\u4f46\u5bf9\u5e94\u91d1\u989d\u4e0d\u4e3a0\u3002", "CashFlowValidator_3", GLApp.instance.oppluginModule());
                return result.setErrorMsg(msg);
            }

            final AccountWrapper account = row.getAccount();
            final VchDynWrapper voucher = vch.getVchDynWrapper();
            // The account comes from the row wrapper, while the local-set flag and the period
            // still come from the voucher.
            if (account.isCash() && (mainCfItem != null || suppCfItem != null) && !vch.isLocalSet()) {
                return result.setErrorMsg(ResManager.loadKDString("\u73b0\u91d1\u79d1\u76ee\uff0c\u4e0d\u5141\u8bb8\u6307\u5b9a\u73b0\u91d1\u6d41\u91cf\u9879\u76ee\u3002", "CashFlowValidator_4", GLApp.instance.oppluginModule()));
            }
            if (vch.isLocalSet() && mainCfItem != null && !account.isCash()) {
                return result.setErrorMsg(ResManager.loadKDString("\u975e\u73b0\u91d1\u79d1\u76ee\uff0c\u4e0d\u5141\u8bb8\u6307\u5b9a\u4e3b\u8868\u9879\u76ee\u3002", "CashFlowValidator_12", GLApp.instance.oppluginModule()));
            }
            if (!CashFlowItemHelper.permitDesignCashflow(voucher.getDyn().getLong("book_id"), voucher.getLong("period_id")) && (mainCfItem != null
                    || suppCfItem != null)) {
                return result.setErrorMsg(ResManager.loadKDString("\u8d26\u7c3f\u672a\u8bbe\u7f6e\u73b0\u91d1\u6d41\u91cf\u542f\u7528\u671f\u95f4\uff0c\u6216\u73b0\u91d1\u6d41\u91cf\u542f\u7528\u671f\u95f4\u5927\u4e8e\u51ed\u8bc1\u6240\u5c5e\u4f1a\u8ba1\u671f\u95f4\uff0c\u4e0d\u5141\u8bb8\u5f55\u5165\u73b0\u91d1\u6d41\u91cf\u3002",
                        "CashFlowValidator_9", GLApp.instance.oppluginModule()));
            }
            if (AccountType.isBudgetProp(account.getAccountType()) && (mainCfItem != null || suppCfItem != null)) {
                return result.setErrorMsg(ResManager.loadKDString("\u9884\u7b97\u79d1\u76ee\u4e0d\u5141\u8bb8\u6307\u5b9a\u73b0\u91d1\u6d41\u91cf\u9879\u76ee\u3002", "CashFlowValidator_8", GLApp.instance.oppluginModule()));
            }
            // The assist group is read from the row by the entries.maincfassgrp path, rather than
            // the maincfassgrp_id field the entry wrapper uses.
            if (mainCfItem != null && !mainCfItem.getBoolean("isassist") && row.getRow().getLong("entries.maincfassgrp") > 0) {
                return result.setErrorMsg(ResManager.loadKDString("\u4e3b\u8868\u9879\u76ee\u65e0\u6838\u7b97\u7ef4\u5ea6\uff0c\u4f46\u662f\u51ed\u8bc1\u5f55\u5165\u4e86\u4e3b\u8868\u9879\u76ee\u6838\u7b97\u7ef4\u5ea6\u3002", "CashFlowValidator_11", GLApp.instance
                        .oppluginModule()));
            }

            // 现金流量原币校验
            long orgId = vch.getOrgId(); // 核算主体
            long bookId = vch.getBookTypeId(); // 账簿类型
            long periodId = vch.getPeriodId();
            // Looked up on every call with the voucher's org, book type and period ids, just as in
            // the entry path.
            boolean enable = ((ICashFlowOriginalCurrencyService) GLServiceFactory.getService(ICashFlowOriginalCurrencyService.class)).enableState(orgId, bookId, periodId);
            if (enable) {
                // 原币开关开启时，录入了现金流量项目则必须录入币种
                if ((null != mainCfItem || null != suppCfItem) && 0L == row.getCfOriCurrencyId()) {
                    // This branch tests the local item variables, while the entry path re-reads
                    // the items from its wrapper.
                    return result
                            .setErrorMsg(ResManager.loadKDString("\u73b0\u91d1\u6d41\u91cf\u5df2\u542f\u7528\u539f\u5e01\uff0c\u8bf7\u5f55\u5165\u73b0\u91d1\u6d41\u91cf\u201c\u5e01\u79cd\u201d\u3002", "CashFlowValidator_18", GLApp.instance.oppluginModule()));
                }
            } else {
                // 未启用，如果存在原币数据，就报错
                if ((null != mainCfItem && null != row.getMainCfOriAmt() && (row.getMainCfOriAmt().compareTo(BigDecimal.ZERO) != 0))
                        || (null != suppCfItem && null != row.getSuppCfOriAmt() && (row.getSuppCfOriAmt().compareTo(BigDecimal.ZERO) != 0))
                        || 0L != row.getCfOriCurrencyId()) {
                    return result.setErrorMsg(ResManager
                            .loadKDString("\u51ed\u8bc1\u201c\u8bb0\u8d26\u65e5\u671f\u201d\u6240\u5728\u5e74\u5ea6\u672a\u542f\u7528\u73b0\u91d1\u6d41\u91cf\u539f\u5e01\uff0c\u4e0d\u5141\u8bb8\u5f55\u5165\u73b0\u91d1\u6d41\u91cf\u539f\u5e01\u6570\u636e\uff0c\u8bf7\u6e05\u9664\u540e\u91cd\u65b0\u63d0\u4ea4\u3002", "CashFlowValidator_19",
                                    GLApp.instance.oppluginModule()));
                }
            }
            // No check failed, so the empty result is returned.
            return result;
        }
    }
}
