/*
 * Save-time validation for voucher amortization schemes, attaching at most one error message per
 * entity. checkForSave first branches on the amortization style into customAmortCheck or
 * noCustomAmortCheck. It then applies the shared rules: transfer-in rows share one direction, the
 * total is not zero, and target rows have nonzero local amounts and one direction. Neither grid
 * may hold two rows with the same account, currency and assist-dimension values. That duplicate
 * test runs compareEntry, then compareAssgrp, then getAssgrpValue, which reads assist-group rows
 * from the cache by org and row key. Every check returns its first failure, so later rules run
 * only once earlier ones pass.
 */
package kd.fi.gl.finalprocessing.validate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.autotrans.FinalProcessAssgrp;
import kd.fi.gl.enums.AmortStyle;
import kd.fi.gl.util.GLApp;

/**
 * 凭证摊销的保存校验
 *
 */
public class VoucherAmortValidator extends AbstractValidator {

    // 摊销比例上限100
    private final BigDecimal oneHundred = new BigDecimal(100);

    @Override
    public void validate() {
        // Each entity is checked on its own; an error on one does not stop the others from being
        // validated.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dyn = dataEntity.getDataEntity();
            String checkResult = this.checkForSave(dyn);
            if (StringUtils.isNotBlank(checkResult)) {
                addMessage(dataEntity, checkResult);
            }
        }
    }

    private String checkForSave(DynamicObject model) {
        // Custom-style schemes get currency, amount and period-count checks; all other styles get
        // duplicate-period and ratio checks instead.
        if (AmortStyle.isCustome(model.getString("amortstyle"))) {
            // 自定义提前验证
            String checkResult = this.customAmortCheck(model);
            if (StringUtils.isNotBlank(checkResult)) {
                return checkResult;
            }
        }else {
            // 无需考虑自定义
            String checkResult = this.noCustomAmortCheck(model);
            if (StringUtils.isNotBlank(checkResult)) {
                return checkResult;
            }
        }
        // 转入科目方向校验
        DynamicObjectCollection destColl = model.getDynamicObjectCollection("destaccounts");
        // Zero means no reference direction yet, so the first nonzero direction becomes the
        // reference; for directions 1, 1, 2 the third row fails, and a zero-direction row after a
        // reference also fails.
        int destdirction=0;
        int dirction=0;
        for (DynamicObject dyn : destColl) {
            dirction = dyn.getInt("destdirection");
            if (destdirction == 0) {
                // 转入科目方向标记
                destdirction=dirction;
            }else {
                if (destdirction != dirction) {
                    // 只要转入科目的生成方向不一致，返回error
                    return ResManager.loadKDString("请重新设置转入科目的生成方向，转入的生成方向必须一致。",
                            "VoucherAmortValidator_0", GLApp.instance.oppluginModule(), new Object[0]);
                }
            }
        }
        // 校验待摊科目本位币金额合计不能为0
        BigDecimal totalamount = model.getBigDecimal("totalamount");
        // compareTo is used rather than equals so that a scale difference such as 0.00 still
        // counts as zero.
        if (totalamount.compareTo(BigDecimal.ZERO) == 0) {
            return ResManager.loadKDString("待摊科目本位币金额相加为0，无法生成有效凭证，请重新建立凭证摊销方案。",
                            "VoucherAmortValidator_1", GLApp.instance.oppluginModule(), new Object[0]);
        }
        // 校验待摊科目方向是否一致
        DynamicObjectCollection targetColl = model.getDynamicObjectCollection("targetaccounts");
        // Same reference-direction pattern as the transfer-in loop, applied to plandirection on
        // the target rows.
        int plandirection = 0;
        dirction = 0;
        for (int i = 0; i < targetColl.size(); i++) {
            DynamicObject entry1 = (DynamicObject) targetColl.get(i);
            // A zero local amount is rejected before that row's direction is looked at.
            if (BigDecimal.ZERO.compareTo(entry1.getBigDecimal("targetlocal")) == 0) {
                return ResManager.loadKDString("“待摊本位币金额”取值为空，请检查设置。",
                        "VoucherAmortValidator_2", GLApp.instance.oppluginModule(), new Object[0]);
            }
            dirction = entry1.getInt("plandirection");
            // 摊销方向
            if (plandirection == 0) {
                plandirection = dirction;
            }else {
                if (plandirection != dirction) {
                    // 只要待摊科目生成方向不一致，返回error
                    return ResManager.loadKDString("请重新设置待摊科目生成方向，待摊科目生成方向需一致。",
                            "VoucherAmortValidator_3", GLApp.instance.oppluginModule(), new Object[0]);
                }
            }
            // Only later rows are compared, so each pair is checked once; the first matching pair
            // is reported by seq, for example rows 1 and 3 sharing account, currency and
            // dimensions.
            for (int j = i + 1; j < targetColl.size(); j++) {
                DynamicObject entry2 = (DynamicObject) targetColl.get(j);
                // Target rows read account and currency through "_id" keys, while transfer-in rows
                // below use dotted ".id" paths.
                if (this.compareEntry(model, entry1, entry2, "targetaccount_id", "targetcurrency_id", "targetrowid")) {
                    return String.format(ResManager.loadKDString("待摊科目第%1$s行与第%2$s行科目币种及核算维度设置相同，请重新设置。",
                            "VoucherAmortValidator_4", GLApp.instance.oppluginModule(), new Object[0]),
                            entry1.getString("seq"), entry2.getString("seq"));
                }
            }
        }

        // Duplicate check for transfer-in rows, run only after every target-side rule has passed.
        for (int i = 0; i < destColl.size(); i++) {
            DynamicObject entry1 = (DynamicObject) destColl.get(i);
            for (int j = i + 1; j < destColl.size(); j++) {
                DynamicObject entry2 = (DynamicObject) destColl.get(j);
                if (this.compareEntry(model, entry1, entry2, "destaccount.id", "destcurrency.id", "destrowid")) {
                    return String.format(ResManager.loadKDString("转入科目第%1$s行与第%2$s行科目币种及核算维度设置相同，请重新设置。",
                            "VoucherAmortValidator_5", GLApp.instance.oppluginModule(), new Object[0]),
                            entry1.getString("seq"), entry2.getString("seq"));
                }
            }
        }
        // An empty string means success; validate adds a message only for non-blank results.
        return "";
    }

    private String customAmortCheck(DynamicObject model) {
        // 自定义摊销数据提前验证校验,防止摊销时校验错误
        // 验证待摊科目与转入科目的币种是否相同，否则不能生成摊销的凭证
        String checkResult = this.checkCurrency(model);
        if (StringUtils.isNotBlank(checkResult)) {
            return checkResult;
        }
        DynamicObjectCollection custompolicies = model.getDynamicObjectCollection("custompolicies");
        // 校验摊销金额是否为空
        if (custompolicies.stream().anyMatch(v -> v.getBigDecimal("camount").compareTo(BigDecimal.ZERO) == 0)) {
            return ResManager.loadKDString("请检查自定义摊金额是否为空。",
                    "VoucherAmortValidator_6", GLApp.instance.oppluginModule(), new Object[0]);
        }
        // 保存校验：待摊期数和摊销期数之和只能等于自定义策略的期数；自定义策略中的第一个期间必须与"方案开始期间"一致。
        BigDecimal periodNumberOngoing = model.getBigDecimal("planperiod");
        BigDecimal periodNumberDone = model.getBigDecimal("amortperiod");
        // Example: planperiod 4 plus amortperiod 2 gives 6, so custompolicies must hold exactly 6
        // rows.
        BigDecimal periodNumberInTotal = periodNumberOngoing.add(periodNumberDone);
        if (periodNumberInTotal.compareTo(new BigDecimal(String.valueOf(custompolicies.size()))) != 0){
            return ResManager.loadKDString("自定义摊销期数与待摊销期数不一致，请检查。",
                    "VoucherAmortValidator_7", GLApp.instance.oppluginModule(), new Object[0]);
        } else if (!custompolicies.isEmpty()){
            long startPeriodId = model.getLong("startperiod.id");
            // The smallest cperiod id is treated as the first custom period and must equal the
            // scheme's start period id.
            long minCustomPeriodId = custompolicies.stream().mapToLong(v -> v.getLong("cperiod.id")).min().orElse(0);
            // 期间比较要看期间id
            if (startPeriodId != minCustomPeriodId){
                return ResManager.loadKDString("方案开始期间必须与自定义摊销的第一个期间一致，请检查。",
                        "VoucherAmortValidator_15", GLApp.instance.oppluginModule(), new Object[0]);
            }

        }
        // 保存校验：相同期间不能填写两次摊销金额。且，自定义摊销金额总额与待摊销总金额一致。
        BigDecimal totalAmort = BigDecimal.ZERO;
        BigDecimal totalPlanAmount = BigDecimal.ZERO;
        List<Long> list = new ArrayList<>();
        for (DynamicObject dyn : custompolicies) {
            long periodId = dyn.getLong("cperiod.id");
            // Repeats are found by linear search in the list; the first repeated period id ends
            // the check.
            if (list.contains(periodId)) {
                return ResManager.loadKDString("摊销期间不能重复",
                        "VoucherAmortValidator_8", GLApp.instance.oppluginModule(), new Object[0]);
            }
            list.add(periodId);
            totalAmort = totalAmort.add(dyn.getBigDecimal("camount"));
        }
        DynamicObjectCollection targetaccounts = model.getDynamicObjectCollection("targetaccounts");
        for (DynamicObject dyn : targetaccounts) {
            totalPlanAmount = totalPlanAmount.add(dyn.getBigDecimal("planamount"));
        }
        // Example: custom amounts 300 and 700 sum to 1000, so the planamount values of the target
        // rows must also sum to 1000.
        if (totalAmort.compareTo(totalPlanAmount) != 0) {
            return ResManager.loadKDString("自定义摊销总金额不等于待摊销总金额，请检查。",
                    "VoucherAmortValidator_9", GLApp.instance.oppluginModule(), new Object[0]);
        }
        return "";
    }

    private String checkCurrency(DynamicObject model) {
        // 定义摊销的待摊科目与转入科目币种必须相同
        DynamicObjectCollection targetaccounts = model.getDynamicObjectCollection("targetaccounts");
        DynamicObjectCollection destaccounts = model.getDynamicObjectCollection("destaccounts");

        // Distinct currency ids of the target rows; more than one distinct value fails.
        Set<Long> targetAccountIds = targetaccounts.stream().map(v -> v.getLong("targetcurrency.id")).collect(Collectors.toSet());
        if (targetAccountIds.size() > 1) {
            return ResManager.loadKDString("自定义摊销“待摊科目”的币种必须相同。",
                    "VoucherAmortValidator_10", GLApp.instance.oppluginModule(), new Object[0]);
        }
        Set<Long> destAccountIds = destaccounts.stream().map(v -> v.getLong("destcurrency.id")).collect(Collectors.toSet());
        if (destAccountIds.size() > 1) {
            return ResManager.loadKDString("自定义摊销“转入科目”的币种必须相同。",
                    "VoucherAmortValidator_11", GLApp.instance.oppluginModule(), new Object[0]);
        }
        // The cross-grid comparison is skipped when either grid is empty and its set has no
        // element.
        if (targetAccountIds.size() == 1 && destAccountIds.size() == 1) {
            // Each set holds exactly one id here, so element 0 is that grid's single currency.
            if (!targetAccountIds.toArray(new Long[0])[0].equals(destAccountIds.toArray(new Long[0])[0])) {
                return ResManager.loadKDString("自定义摊销“待摊科目”的币种和“转入科目”的币种必须一致。",
                        "VoucherAmortValidator_12", GLApp.instance.oppluginModule(), new Object[0]);
            }
        }
        return "";
    }

    private String noCustomAmortCheck(DynamicObject model) {
        // 简单的重复值校验与大小值校验
        BigDecimal total = BigDecimal.ZERO;
        List<Long> list = new ArrayList<>();
        DynamicObjectCollection collection = model.getDynamicObjectCollection("policies");
        for (DynamicObject dyn : collection) {
            // Any period id that appears twice among the policy rows fails.
            long periodId = dyn.getLong("period.id");
            if (list.contains(periodId)) {
                return ResManager.loadKDString("摊销期间不能重复",
                        "VoucherAmortValidator_8", GLApp.instance.oppluginModule(), new Object[0]);
            }
            list.add(periodId);
            BigDecimal val = dyn.getBigDecimal("policiesratio");
            // Null ratios are skipped; the total may reach exactly 100, so 40 plus 60 passes while
            // 40 plus 70 fails.
            if (val != null) {
                total = total.add(val);
            }
        }
        if (total.compareTo(oneHundred) > 0) {
            return ResManager.loadKDString("摊销期间比例不得超过100%。",
                    "VoucherAmortValidator_13", GLApp.instance.oppluginModule(), new Object[0]);
        }

        // 按日期摊销且状态为"2"的方案，结束日期不能早于首条摊销期间的结束日期
        if (AmortStyle.DATE.getValue().equals(model.getString("amortstyle"))
                && "2".equals(model.getString("status"))) {
            // The scheme end date is compared with the end date of the period in the first policy
            // row only.
            Date dateEnd = model.getDate("enddate");
            DynamicObjectCollection policies = model.getDynamicObjectCollection("policies");
            if (!policies.isEmpty()) {
                DynamicObject perid = (DynamicObject) policies.get(0);
                Date lastEndDate = perid.getDynamicObject("period").getDate("enddate");
                if (dateEnd.before(lastEndDate)) {
                    return ResManager.loadKDString("进行中的方案结束日期不能早于已摊销期间最后一天。",
                            "VoucherAmortValidator_14", GLApp.instance.oppluginModule(), new Object[0]);
                }
            }
        }
        return "";
    }

    private boolean compareEntry(DynamicObject model, DynamicObject entry1, DynamicObject entry2, String accountField,
            String currencyField, String rowidField) {
        // False is returned by every early exit; only a full assist-dimension match gives true.
        boolean result = false;
        /*比较两个分录的标准:
         * 1、过滤掉相同行记录的检查
         * 2、比较科目
         * 3、比较币种
         * 4、比较核算维度
         */
        int seq1 = entry1.getInt("seq");
        int seq2 = entry2.getInt("seq");
        // Equal seq values mean the same row, which is never reported as its own duplicate.
        if (seq1 == seq2) {
            // 相同的分录不需要比较
            return result;
        }
        Long account1 = entry1.getLong(accountField);
        Long account2 = entry2.getLong(accountField);
        // Account and currency must both match before the costlier assist-dimension lookup runs.
        if (!account1.equals(account2)) {
            // 科目不同，不需要做后面的检查
            return result;
        }
        Long currency1 = entry1.getLong(currencyField);
        Long currency2 = entry2.getLong(currencyField);
        if (!currency1.equals(currency2)) {
            // 科目的币种不相同，不需要做后面的检查
            return result;
        }
        String rowid1 = entry1.getString(rowidField);
        String rowid2 = entry2.getString(rowidField);
        // The rows' rowid values are the cache keys used to look up their assist-dimension values.
        if (this.compareAssgrp(model, rowid1, rowid2)) {
            result = true;
        }
        return result;
    }

    private boolean compareAssgrp(DynamicObject model, String rowid1, String rowid2) {
        Map<String, Set<Object>> entries1 = getAssgrpValue(model, rowid1);
        Map<String, Set<Object>> entries2 = getAssgrpValue(model, rowid2);
        // Maps match when they have the same size and each key holds sets of equal size with full
        // containment; {A:{1,2}} equals {A:{2,1}}, but {A:{1}} differs from {A:{1,2}}.
        if (entries1 != null && entries2 != null && entries1.size() == entries2.size()) {
            for (Map.Entry<String, Set<Object>> entry1 : entries1.entrySet()) {
                Set<Object> vals1 = entry1.getValue();
                Set<Object> vals2 = entries2.get(entry1.getKey());
                if ((vals2 == null) || (vals1.size() != vals2.size())) {
                    return false;
                }
                for (Object val1 : vals1) {
                    if (!vals2.contains(val1)) {
                        return false;
                    }
                }
            }
            // 所有维度值都相同
            return true;
        }
        // Two rows without dimension data count as equal, while one null and one non-null map
        // count as different.
        if (entries1 == null && entries2 == null) {
            return true;
        }
        return false;
    }

    /**
     * 根据缓存key获取当前分录维度数据
     * @param model 方案
     * @param cachekey 核算维度行缓存key
     * @return 维度与取值的映射，无数据时返回null
     */
    private Map<String, Set<Object>> getAssgrpValue(DynamicObject model, String cachekey) {
    	DynamicObject expDyn = null;
        // The lookup is scoped to the scheme's organization plus the row key.
        QFilter forg = new QFilter("org", "=", model.getLong("org.id"));
        QFilter fassgrpRow = new QFilter("assgrprow", "=", cachekey);
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("gl_finalprocess_assgrp", new QFilter[] {forg, fassgrpRow});
        if (!loadFromCache.isEmpty()) {
            // When several cached records match, only the first one returned is used.
            expDyn = loadFromCache.values().iterator().next();
        }
        if (expDyn != null) {
            FinalProcessAssgrp finalProcessAssgrp = FinalProcessAssgrp
                    .create(expDyn.getDynamicObjectCollection("entryentity"));
            if (finalProcessAssgrp != null) {
                // Dimensions without a value are dropped, so a dimension set to nothing is treated
                // the same as an absent one.
                return finalProcessAssgrp.getFlex2values().entrySet().stream()
                        // 跳过无值的维度
                        .filter(x->x.getValue() != null)
                        .collect(Collectors.toMap(Map.Entry::getKey, x -> x.getValue().getValues()));
            }
        }
        // Null is returned when no record matches or when FinalProcessAssgrp.create returns null.
        return null;
    }

}
