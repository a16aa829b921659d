/*
 * Generates and checks voucher numbers by each organization's code rule and grouping basis,
 * replacing the base code-rule operation's own rule lookup and uniqueness checks. A first-priority
 * validator stores database voucher info in ThreadCache, then calls executeGenerate, which runs
 * the parent's validator setup for the vouchers. Before each per-number check,
 * getQFilterExistUniqueBillNo records the voucher id, number and grouping basis on
 * VoucherUniqueBillNo, which checkReatedInDB reads, so that call must come first. Repeated voucher
 * ids are published to ThreadCache when generateNumber ends. onAddValidators snapshots each
 * voucher's billno and dirty flag so onReturnOperation can restore them for vouchers that did not
 * succeed.
 */
package kd.fi.gl.voucher.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.business.plugin.CodeRuleOp;
import kd.bos.business.plugin.UniqueBillno;
import kd.bos.cache.ThreadCache;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.BoolDataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidatePriority;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.interfaces.service.voucher.IVoucherQueryService;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.voucher.VoucherNumberUtils;
import kd.fi.gl.voucher.util.VoucherUtils;

public class VoucherCodeRuleOp extends CodeRuleOp {

    private static final Log extLogger = ExtLogFactory.getLog(VoucherCodeRuleOp.class, "VoucherCodeRuleOp:");

    /**
     * Returned by getSkipPropKeysForDirtyCheck; billstatus is the only key listed.
     */
    private static final List<String> SKIP_DIRTY_KEYS = Collections.singletonList("billstatus");

    /**
     * Name of an operation option variable; when its value parses as true,
     * validateRebuildNumberAtUpdate returns false before any other check.
     */
    private static final String SKIP_REBUILD_VOUCHER_NUMBER = "SkipRebuildVoucherNumber";

    /**
     * 凭证id到数据库中凭证信息(如单据状态)的映射，取自ThreadCache
     */
    private Map<Long, Map<String, Object>> voucherStatusMap;

    // 用于操作失败时恢复凭证的原始编号值
    private final Map<DynamicObject, Tuple<String, Boolean>> voucherDynOriBillNoChangedMap = new HashMap<>(2);

    /**
     * Set only when onAddValidators receives no data entities; it makes generateNumber call
     * signResourceFromList first and stops onReturnOperation from restoring numbers.
     */
    private boolean invokedById;

    public VoucherCodeRuleOp() {
        super();
        // Replaces the parent's checker so the voucher-specific repeat logic and its per-operation
        // state are used.
        uniqueBillno = new VoucherUniqueBillNo();
        // The anonymous service routes rule lookup through getCodeRuleInfo, so the rule is chosen
        // by operation key and voucher org.
        codeRuleService = new CodeRuleServiceImp() {
            public Function<DynamicObject, CodeRuleInfo> getCodeRuleInfoFun() {
                return VoucherCodeRuleOp.this::getCodeRuleInfo;
            }
        };
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Fields are added only when the operation carries ids; with none, only the parent's field
        // keys are loaded.
        Object[] ids = e.getIds();
        if (ArrayUtils.isNotEmpty(ids)) {
            IVoucherQueryService service =
                (IVoucherQueryService) GLServiceFactory.getService(IVoucherQueryService.class);
            DataSet dataset =
                service.queryByIds(Arrays.stream(ids).map(x -> (Long) x).collect(Collectors.toSet()), null, "org",
                    null);
            // Try-with-resources closes the queried DataSet even on the early return.
            try (DataSet orgSet = dataset) {
                Set<Long> orgIds = new HashSet<>(4);
                // Column 0 is the only queried field, org, so the set holds each distinct voucher
                // org.
                orgSet.forEach(x -> orgIds.add(x.getLong(0)));
                if (CollectionUtils.isEmpty(orgIds)) {
                    return;
                }
                Set<String> fieldKeys =
                    VoucherNumberUtils.getVoucherFieldKeysInCodeRuleInfo(getOperateKey(), orgIds);
                // Keys already requested are removed first, so no field key is added twice.
                fieldKeys.removeAll(new HashSet<>(e.getFieldKeys()));
                e.getFieldKeys().addAll(fieldKeys);
            }
        }
    }

    @Override
    public void setContext(final MainEntityType billEntityType, final Map<String, Object> operateMeta,
        final OperateOption operateOption) {
        super.setContext(billEntityType, operateMeta, operateOption);
        // A save operation gives the checker status "A" and any other operation "B";
        // checkRepeatDateInDB passes this status to groupByCodeRule.
        final String operateKey = String.valueOf(operateMeta.get("key"));
        ((VoucherUniqueBillNo) this.uniqueBillno).setStatus("save".equalsIgnoreCase(operateKey) ? "A" : "B");
    }

    protected String getOperateKey() {
        // String.valueOf turns a missing "key" into the text "null" instead of throwing.
        return String.valueOf(operateMeta.get("key"));
    }

    /**
     * 添加校验器，编码规则中取校验器优先级最高
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The parent's onAddValidators is not called here; generation runs later through this
        // validator via executeGenerate.
        e.addValidator(new CodeRuleOpValidator(this));
        // 外部接口校验
        RefObject<String> importtag = new RefObject<>();
        // The extra number validator is added only when the option exists and its value parses as
        // true.
        if (operateOption.tryGetVariableValue("importtag_of_datasource", importtag)) {
            if (Boolean.parseBoolean(importtag.getValue())) {
                e.addValidator(numberValidator);
            }
        }

        // 修改凭证保存时先保存原始凭证的编号和dirty状态
        if (ArrayUtils.isEmpty(e.getDataEntities())) {
            // With no entities there is nothing to snapshot, and onReturnOperation will skip
            // restoring.
            this.invokedById = true;
            return;
        }
        // All entities share one type, so the billno property taken from the first one serves for
        // every voucher.
        DynamicObject voucherDynExample = e.getDataEntities()[0];
        final DynamicProperty billNoProperty = voucherDynExample.getDynamicObjectType().getProperty("billno");
        for (final DynamicObject voucherDyn : e.getDataEntities()) {
            // The dirty flag is read by the property's ordinal, capturing whether billno was
            // already changed before numbering.
            final boolean billNoChanged =
                ((BoolDataEntityState) voucherDyn.getDataEntityState()).getDirtyFlag()
                    .get(billNoProperty.getOrdinal());
            String oriBillNo = (String) billNoProperty.getValueFast(voucherDyn);
            // Keyed by object identity, so restoring hits the same instances the caller still
            // holds.
            this.voucherDynOriBillNoChangedMap.put(voucherDyn, Tuple.create(oriBillNo, billNoChanged));
        }
    }

    public void executeGenerate(DynamicObject[] voucherDynArray) {
        // Runs the parent's validator setup for these vouchers with a throwaway list, so any
        // validators it adds are dropped.
        super.onAddValidators(new AddValidatorsEventArgs(voucherDynArray, new ArrayList<>(1)));

        for (DynamicObject voucher : voucherDynArray) {
            // Only new vouchers that already have a primary key have their billno reported in the
            // operation result.
            if (voucher.getPkValue() != null && !voucher.getDataEntityState().getFromDatabase()) {
                getOperationResult().getBillNos().put(voucher.getPkValue(), voucher.getString("billno"));
            }
        }
    }

    /**
     * @param e 操作返回之后的参数
     */
    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        // Clears this operation's repeat ids so later operations on the thread do not read them.
        ThreadCache.remove("voucherLoopRepeatIds");
        ((VoucherUniqueBillNo) uniqueBillno).checker.usingCheckedNumbers = false;
        super.onReturnOperation(e);
        // 操作未全部成功时，恢复未成功凭证的原始编号和dirty状态
        if (!invokedById && !e.getOperationResult().isSuccess()) {
            List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
            DynamicProperty billNoProperty =
                voucherDynOriBillNoChangedMap.keySet().iterator().next().getDynamicObjectType().getProperty("billno");
            voucherDynOriBillNoChangedMap.forEach((voucherDyn, oriNumber) -> {
                // Example: a failed voucher that held "0005" with a clean billno gets "0005" back
                // and its change flag reset to false.
                if (!successPkIds.contains(voucherDyn.getPkValue())) {
                    Tuple<String, Boolean> oriBillNoChangedTuple = voucherDynOriBillNoChangedMap.get(voucherDyn);
                    billNoProperty.setValueFast(voucherDyn, oriBillNoChangedTuple.item1);
                    voucherDyn.getDataEntityState().setBizChanged(
                        billNoProperty.getOrdinal(),
                        (boolean) oriBillNoChangedTuple.item2);
                }
            });
        }
    }

    protected CodeRuleInfo getCodeRuleInfo(DynamicObject dynamicObject) {
        // The rule depends only on the operation key and the voucher's org id.
        return VoucherNumberUtils.getCodeRuleInfo(getOperateKey(), dynamicObject.getLong("org.id"));
    }

    protected CodeRuleInfo checkCodeRule(String entityNum, List<CodeRuleInfo> codeRuleList,
        DynamicObject dynamicObject) {
        // The entity number and candidate rule list are ignored; the org-based rule always wins.
        return getCodeRuleInfo(dynamicObject);
    }

    /**
     * 判断修改时是否需要重建编号
     *
     * @param voucherDyn 凭证
     */
    @Override
    protected boolean validateRebuildNumberAtUpdate(final DynamicObject voucherDyn, final BillEntityType entityType,
        final CodeRuleInfo codeRuleInfo) {
        // The skip option is checked first, so it overrides the status and blank-number checks
        // below.
        if (Boolean.parseBoolean(getOption().getVariableValue(SKIP_REBUILD_VOUCHER_NUMBER, Boolean.FALSE.toString()))) {
            extLogger.info("SKIP_REBUILD_VOUCHER_NUMBER");
            return false;
        }
        extLogger.info("validateRebuildNumberAtUpdate is called.");
        String status = null;
        // Status comes from the database snapshot stored in ThreadCache by the validator; a
        // voucher missing from it leaves status null.
        if (getVoucherStatusMap().get(voucherDyn.getLong("id")) != null) {
            status = (String) getVoucherStatusMap().get(voucherDyn.getLong("id")).get("billstatus");
        }
        // A voucher still saved ("A") under a submit-only rule is always renumbered.
        if ("A".equals(status) && VoucherNumberUtils.isOnlyForSubmit(codeRuleInfo)) {
            return true;
        }
        // A blank number is always regenerated; otherwise the parent decides.
        if (StringUtils.isBlank(voucherDyn.getString("billno"))) {
            extLogger.warn("Blank number, regenerate=true, voucherId = {}", voucherDyn.getPkValue());
            return true;
        }
        return super.validateRebuildNumberAtUpdate(voucherDyn, entityType, codeRuleInfo);
    }

    protected List<String> getSkipPropKeysForDirtyCheck() {
        return SKIP_DIRTY_KEYS;
    }

    protected boolean isOpenForOnlyNumber(final String billNoFldKey, final CodeRuleInfo codeRuleInfo,
        final DynamicObject dynamicObject) {
        extLogger.info("isOpenForOnlyNumber is called.");
        // 只在校验唯一性时检查！
        return VoucherNumberUtils.isCheckUnique(codeRuleInfo);
    }

    protected boolean validateUniqueNumber(final List<DynamicObject> generateNumberDy) {
        extLogger.info("validateUniqueNumber is called.");
        // Always passes; repeats are found by checkRepeatDateInDB and checkReatedInDB instead.
        return true;
    }

    protected QFilter[] getQFilterExistsUniqueBillNo(final String billNoFldKey,
        final LinkedHashMap<String, DynamicObject> voucherDynMap) {
        extLogger.info("getQFilterExistsUniqueBillNo is called.");
        return null;
    }

    protected QFilter[] getQFilterExistUniqueBillNo(final String billNoFldKey, final String number,
        final DynamicObject voucherDyn) {
        extLogger.info("getQFilterExistUniqueBillNo is called.");
        ((VoucherUniqueBillNo) this.uniqueBillno).currentCheckVoucherId = voucherDyn.getLong("id");
        ((VoucherUniqueBillNo) this.uniqueBillno).currentCheckNumber = number;
        CodeRuleInfo codeRuleInfo = this.getCodeRuleInfo(voucherDyn);
        // The filter matches the same billno among vouchers sharing the rule's grouping values.
        if (VoucherNumberUtils.isCheckUnique(codeRuleInfo)) {
            Set<String> enhancedSortItems = VoucherNumberUtils.getEnhancedSortItems(codeRuleInfo);
            JSONObject groupByInfos = VoucherNumberUtils.getGroupByInfos(voucherDyn, enhancedSortItems);
            ((VoucherUniqueBillNo) this.uniqueBillno).curremtCheckNumberBasis = groupByInfos;
            QFBuilder qfBuilder = VoucherNumberUtils.transJsonToQFBuilder(groupByInfos);
            qfBuilder.add("billno", "=", number);
            // Under a submit-only rule only vouchers with status B, C or D count as holders of a
            // number.
            if (VoucherNumberUtils.isOnlyForSubmit(codeRuleInfo)) {
                qfBuilder.add("billstatus", "in", new Object[] {"B", "C", "D"});
            }
            return qfBuilder.toArray();
        }
        // With uniqueness off, a void filter is returned.
        return QFilterBuilder.getVoidFilter().toArray();
    }

    @Override
    public void generateNumber(final DynamicObject[] dynamicObjects) {
        extLogger.info("generateNumber is called");
        // Without passed-in entities, resources are signed from the list before generating.
        if (invokedById) {
            super.signResourceFromList();
        }
        super.generateNumber(dynamicObjects);
        // 汇总编号重复的凭证id，放入ThreadCache
        VoucherUniqueBillNo voucherUniqueBillNo = (VoucherUniqueBillNo) uniqueBillno;
        // checkReatedInDB records a repeat only when the next voucher arrives, so the last checked
        // voucher is added here.
        if (voucherUniqueBillNo.isLastVoucherRepeat) {
            voucherUniqueBillNo.repeatVoucherIds.add(voucherUniqueBillNo.lastCheckVoucherId);
        }
        if (CollectionUtils.isNotEmpty(voucherUniqueBillNo.lastBatchRepeatVoucherIds)) {
            voucherUniqueBillNo.repeatVoucherIds.addAll(voucherUniqueBillNo.lastBatchRepeatVoucherIds);
        }
        // Negative ids are filtered out: when nothing was checked, lastCheckVoucherId stays -1
        // while isLastVoucherRepeat starts true, so -1 would otherwise enter.
        ThreadCache.put("voucherLoopRepeatIds", voucherUniqueBillNo.repeatVoucherIds.stream()
            .filter(x -> x >= 0)
            .collect(Collectors.toSet()));
    }

    protected boolean validateOperateKey() {
        extLogger.info("validateOperateKey is called");
        return true;
    }

    private Map<Long, Map<String, Object>> getVoucherStatusMap() {
        // Read once per instance; it stays null when the validator has not stored the map yet.
        if (this.voucherStatusMap == null) {
            this.voucherStatusMap = (Map<Long, Map<String, Object>>) ThreadCache.get("voucherInfoMap");
        }
        return voucherStatusMap;
    }

    /**
     * Holds per-operation checking state: the status from setContext, the repeat ids gathered
     * across batches and the voucher last checked.
     */
    private static class VoucherUniqueBillNo extends UniqueBillno {
        private String status;

        private final UniquenessChecker checker = new UniquenessChecker();

        private final Set<Long> repeatVoucherIds = new HashSet<>(16);
        // 上一批次校验出编号重复的凭证id
        private Set<Long> lastBatchRepeatVoucherIds;

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public Map<String, DynamicObject> checkRepeatDateInDB(String entityNumber, String billNoFldKey,
            Map<String, DynamicObject> voucherNoBillMap, QFilter[] filters) {
            extLogger.info("checkRepeatDateInDB is called.");
            Collection<DynamicObject> vouchers = voucherNoBillMap.values();
            Set<Long> repeatVoucherIds = checker.getRepeatedVoucherIds(vouchers, getStatus());
            // Kept so generateNumber can add this batch's repeats to repeatVoucherIds.
            lastBatchRepeatVoucherIds = repeatVoucherIds;
            return vouchers.stream()
                .filter(v -> repeatVoucherIds.contains(v.getLong("id")))
                .collect(Collectors.toMap(v -> v.getString("billno"), v -> v));
        }

        private long currentCheckVoucherId = -1L;
        private long lastCheckVoucherId = -1L;
        /**
         * Starts true, but the -1 guard in checkReatedInDB keeps the sentinel id from being
         * recorded there.
         */
        private boolean isLastVoucherRepeat = true;
        private String currentCheckNumber = null;
        private JSONObject curremtCheckNumberBasis = null;

        public boolean checkReatedInDB(String entityNumber, QFilter[] filters) {
            extLogger.info("checkReatedInDB is called.");
            // 切换到新凭证时，若上一张凭证判定为重复则记录其id
            if (lastCheckVoucherId != -1 && lastCheckVoucherId != currentCheckVoucherId && isLastVoucherRepeat) {
                repeatVoucherIds.add(lastCheckVoucherId);
            }
            // The basis and number come from the preceding getQFilterExistUniqueBillNo call.
            boolean result = checker.isRepeat(filters, curremtCheckNumberBasis, currentCheckNumber);
            lastCheckVoucherId = currentCheckVoucherId;
            isLastVoucherRepeat = result;
            return result;
        }
    }

    private static class CodeRuleOpValidator extends AbstractValidator {
        private final VoucherCodeRuleOp codeRuleOp;

        public CodeRuleOpValidator(VoucherCodeRuleOp voucherCodeRuleOp) {
            this.codeRuleOp = voucherCodeRuleOp;
        }

        /**
         * Order matters: field checks first, then the database snapshot that
         * validateRebuildNumberAtUpdate reads, then generation, then bill number write-back.
         */
        public void validate() {
            // 校验编码规则中引用的凭证字段
            Set<Long> orgIds = Arrays.stream(dataEntities)
                .map(x -> x.getDataEntity().getLong("org.id")).collect(Collectors.toSet());
            // Checks the voucher fields used by the code rules of every org in the batch.
            VoucherNumberUtils.validateVoucherFieldKeysInCodeRule(getValidateContext().getSubEntityType(),
                VoucherNumberUtils.getVoucherFieldKeysInCodeRuleInfo(getOperateKey(), orgIds));
            ThreadCache.put("voucherInfoMap", VoucherUtils.getVchInfoFromDB(dataEntities));
            // 为凭证生成编号
            DynamicObject[] voucherDynArray = Arrays.stream(dataEntities)
                .map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
            codeRuleOp.executeGenerate(voucherDynArray);
            // 整理单据编号
            for (ExtendedDataEntity dataEntity : dataEntities) {
                // 仅为非数据库加载的凭证回写单据编号
                if (!dataEntity.getDataEntity().getDataEntityState().getFromDatabase()) {
                    // Only vouchers not loaded from the database get their generated billno
                    // written back to the validation entity.
                    dataEntity.setBillNo(dataEntity.getDataEntity().getString("billno"));
                }
            }
        }

        public ValidatePriority getValidatePriority() {
            // First priority together with the minimum sequence places this validator ahead of the
            // others.
            return ValidatePriority.First;
        }

        public int getSeq() {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * 负责校验时重号的确认
     */
    static class UniquenessChecker {
        /**
         * <分组依据, 已校验的编号>
         */
        private final Map<JSONObject, Set<String>> checkedNumbers;

        // 默认为启用
        private boolean usingCheckedNumbers = true;

        private UniquenessChecker() {
            checkedNumbers = new HashMap<>(4);
        }

        /**
         * For each group the rule's used numbers are collected and the vouchers failing uniqueness
         * are returned; the checked-number set per basis is shared with isRepeat.
         */
        private Set<Long> getRepeatedVoucherIds(Collection<DynamicObject> vouchers, String status) {
            return VoucherNumberUtils.groupByCodeRule(vouchers, status)
                .entrySet()
                .stream()
                .flatMap(
                    entry -> VoucherNumberUtils.collectUsedNumbersAndCheckUnique(entry.getKey(), entry.getValue(),
                        getCheckedNumbersOnBasis(
                            ((VoucherNumberUtils.CodeRuleGroupKey) entry.getKey()).getGourpInfo())).stream())
                .map(v -> v.getLong("id"))
                .collect(Collectors.toSet());
        }

        private boolean isRepeat(QFilter[] filters, JSONObject basis, String number) {
            // Example: two vouchers in one basis both numbered "0003": the first records it and
            // queries the database, the second is a repeat with no query.
            if (StringUtils.isNotBlank(number) && basis != null) {
                // 若已校验过相同的编号,直接判定为重复
                Set<String> checkedNumbersOnBasis = getCheckedNumbersOnBasis(basis);
                if (checkedNumbersOnBasis.contains(number)) {
                    return true;
                }
                checkedNumbersOnBasis.add(number);
            }
            // A blank number or missing basis skips the memory and goes straight to the database
            // query.
            return VoucherQueryUtils.exists(filters);
        }

        private Set<String> getCheckedNumbersOnBasis(JSONObject basis) {
            // Once onReturnOperation turns memory off, a new empty set is returned each time, so
            // nothing is remembered.
            if (usingCheckedNumbers) {
                return checkedNumbers.computeIfAbsent(basis, k -> new HashSet<>(8));
            }
            return new HashSet<>(8);
        }
    }

}
