/*
 * Voucher numbers by the code rule of the voucher's org: the rule, the voucher fields the rules
 * group numbers by, a voucher's grouping values (its org and those fields), and the vouchers of a
 * batch whose number another voucher of their group already has.
 */
package kd.fi.gl.util.voucher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.ThreadCache;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.QFBuilder;

public final class VoucherNumberUtils {
    private static final String VOUCHER = "gl_voucher";

    private VoucherNumberUtils() {
    }

    /** The voucher code rule of the org for the operation (kept for the operation once read); null when the org has none. */
    public static CodeRuleInfo getCodeRuleInfo(String operateKey, long orgId) {
        Optional<CodeRuleInfo> rule = ThreadCache.get("voucherCodeRule/" + operateKey + "/" + orgId,
                () -> Optional.ofNullable(new CodeRuleServiceImp().getCodeRule(VOUCHER, orgId)));
        return rule.orElse(null);
    }

    /** The voucher fields that the code rules of these orgs group numbers by. */
    public static Set<String> getVoucherFieldKeysInCodeRuleInfo(String operateKey, Set<Long> orgIds) {
        Set<String> fieldKeys = new HashSet<>(8);
        for (Long orgId : orgIds) {
            CodeRuleInfo rule = getCodeRuleInfo(operateKey, orgId);
            if (rule != null) {
                fieldKeys.addAll(rule.getGroupFields());
            }
        }
        return fieldKeys;
    }

    /** Refuses the operation when a code rule groups by a field the voucher does not have. */
    public static void validateVoucherFieldKeysInCodeRule(MainEntityType voucherType, Set<String> fieldKeys) {
        for (String fieldKey : fieldKeys) {
            if (voucherType.getProperty(fieldKey) == null) {
                throw new KDBizException(ResManager.loadKDString("编码规则引用的凭证字段“%s”不存在。", "VoucherNumberUtils_0",
                        GLApp.instance.oppluginModule(), fieldKey));
            }
        }
    }

    public static boolean isOnlyForSubmit(CodeRuleInfo codeRuleInfo) {
        return codeRuleInfo != null && codeRuleInfo.isOnlyForSubmit();
    }

    public static boolean isCheckUnique(CodeRuleInfo codeRuleInfo) {
        return codeRuleInfo != null && codeRuleInfo.isCheckUnique();
    }

    /** The fields a number is unique within: the org, then the fields the rule groups by. */
    public static Set<String> getEnhancedSortItems(CodeRuleInfo codeRuleInfo) {
        Set<String> items = new LinkedHashSet<>(4);
        items.add("org");
        items.addAll(codeRuleInfo.getGroupFields());
        return items;
    }

    /** The voucher's value of each item, the id for a base-data field: {"org": 1, "period": 202402}. */
    public static JSONObject getGroupByInfos(DynamicObject voucher, Set<String> items) {
        JSONObject infos = new JSONObject(new LinkedHashMap<>());
        for (String item : items) {
            Object value = voucher.get(item);
            infos.put(item, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return infos;
    }

    /** One equality condition per grouping value. */
    public static QFBuilder transJsonToQFBuilder(JSONObject groupByInfos) {
        QFBuilder builder = new QFBuilder();
        groupByInfos.forEach((field, value) -> builder.add(field, "=", value));
        return builder;
    }

    /**
     * The vouchers whose number must be unique, by rule and grouping values. Vouchers being saved
     * (status "A") under a rule that numbers at submit hold no number yet and are left out.
     */
    public static Map<CodeRuleGroupKey, List<DynamicObject>> groupByCodeRule(Collection<DynamicObject> vouchers,
            String status) {
        String operateKey = "A".equals(status) ? "save" : "submit";
        Map<CodeRuleGroupKey, List<DynamicObject>> groups = new LinkedHashMap<>(4);
        for (DynamicObject voucher : vouchers) {
            CodeRuleInfo rule = getCodeRuleInfo(operateKey, voucher.getLong("org.id"));
            if (!isCheckUnique(rule) || ("A".equals(status) && isOnlyForSubmit(rule))) {
                continue;
            }
            CodeRuleGroupKey key = new CodeRuleGroupKey(rule, getGroupByInfos(voucher, getEnhancedSortItems(rule)));
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(voucher);
        }
        return groups;
    }

    /**
     * The vouchers of one group whose number another stored voucher of the group has (under a rule
     * that numbers at submit: a submitted, audited or posted one), or an earlier voucher of the
     * batch; each number seen goes into checkedNumbers.
     */
    public static List<DynamicObject> collectUsedNumbersAndCheckUnique(CodeRuleGroupKey groupKey,
            List<DynamicObject> vouchers, Set<String> checkedNumbers) {
        Set<String> numbers = new HashSet<>(vouchers.size());
        Set<Long> ids = new HashSet<>(vouchers.size());
        for (DynamicObject voucher : vouchers) {
            if (StringUtils.isNotBlank(voucher.getString("billno"))) {
                numbers.add(voucher.getString("billno"));
            }
            if (voucher.getLong("id") != 0L) {
                ids.add(voucher.getLong("id"));
            }
        }
        List<DynamicObject> repeated = new ArrayList<>();
        if (numbers.isEmpty()) {
            return repeated;
        }
        QFBuilder filter = transJsonToQFBuilder(groupKey.getGourpInfo()).add("billno", "in", numbers);
        if (isOnlyForSubmit(groupKey.getCodeRuleInfo())) {
            filter.add("billstatus", "in", new Object[] {"B", "C", "D"});
        }
        if (!ids.isEmpty()) {
            filter.add("id", "not in", ids);
        }
        Set<String> used = new HashSet<>();
        QueryServiceHelper.query(VOUCHER, "billno", filter.toArray()).forEach(row -> used.add(row.getString("billno")));
        for (DynamicObject voucher : vouchers) {
            String number = voucher.getString("billno");
            if (StringUtils.isBlank(number)) {
                continue;
            }
            boolean firstInBatch = checkedNumbers.add(number);
            if (used.contains(number) || !firstInBatch) {
                repeated.add(voucher);
            }
        }
        return repeated;
    }

    /** A code rule and the grouping values of the vouchers numbered together under it. */
    public static final class CodeRuleGroupKey {
        private final CodeRuleInfo codeRuleInfo;
        private final JSONObject groupInfo;

        CodeRuleGroupKey(CodeRuleInfo codeRuleInfo, JSONObject groupInfo) {
            this.codeRuleInfo = codeRuleInfo;
            this.groupInfo = groupInfo;
        }

        public CodeRuleInfo getCodeRuleInfo() {
            return codeRuleInfo;
        }

        public JSONObject getGourpInfo() {
            return groupInfo;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof CodeRuleGroupKey && codeRuleInfo.getId() == ((CodeRuleGroupKey) o).codeRuleInfo.getId()
                    && groupInfo.equals(((CodeRuleGroupKey) o).groupInfo);
        }

        @Override
        public int hashCode() {
            return Objects.hash(codeRuleInfo.getId(), groupInfo);
        }
    }
}
