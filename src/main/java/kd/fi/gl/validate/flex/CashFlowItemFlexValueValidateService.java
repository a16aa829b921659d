/*
 * Checks the flex values entered for a cash-flow main-table item on a voucher entry. A value fails
 * if it is disabled, unless its value source is exempt, or if the item requires detail for that
 * dimension and the value is a non-leaf item. The constructor loads the flex properties of all
 * flex fields and the exempt value sources once, and the instance is reused across checks. The
 * entry-based overloads read the value JSON from the entry and delegate to the JSON overload,
 * which returns the first failing dimension's message.
 */
package kd.fi.gl.validate.flex;

import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.fi.bd.util.FlexUtils;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.enums.GLBillParamEnum;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.interfaces.service.assgrp.IAssistValueCheckService;
import kd.fi.gl.param.AssistCheckOption;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.voucher.validate.CfMainItemWrapper;
import kd.fi.gl.voucher.validate.VchEntryWrapper;

public class CashFlowItemFlexValueValidateService {
    private final IAssistValueCheckService assistValueCheckService = GLServiceFactory.getService(IAssistValueCheckService.class);
    private Map<String, FlexProperty> flexPropertyCache;
    private final Set<String> excludedValueSources;

    /**
     * The property cache and the exempt set are both filled here and never changed afterwards.
     */
    public CashFlowItemFlexValueValidateService() {
        init();
        excludedValueSources = initExcludedValueSources();
    }

    private void init() {
        if (flexPropertyCache == null) {
            Map<String, Long> allFlexFieldIdMap = FlexUtils.getAllFlexFieldIdMap();
            flexPropertyCache = FlexUtils.batchGetFlexProperty(allFlexFieldIdMap.keySet().toArray(new String[0]));
        }
    }

    /**
     * The caller chooses which dimension field of the entry to read, so an entry with no value in
     * that field passes.
     */
    public Optional<String> validateAvailable(CfMainItemWrapper mainItemWrapper, VchEntryWrapper entryDyn, String assgrp, long orgId) {
        if (mainItemWrapper.getFlexFieldList().isEmpty() || entryDyn.getDynamicObject(assgrp) == null) {
            return Optional.empty();
        }

        return validateAvailable(mainItemWrapper, entryDyn.getDynamicObject(assgrp).getString("value"), orgId);
    }

    public Optional<String> validateAvailable(CfMainItemWrapper mainItemWrapper, DynamicObject entryDyn, long orgId) {
        // Only this overload accepts a missing main item and treats it as nothing to check; the
        // others would throw on a null wrapper.
        if (mainItemWrapper == null) return Optional.empty();
        
        // Reads the entry's dimension values from the fixed field maincfassgrp, which holds the
        // main item's dimension group.
        if (mainItemWrapper.getFlexFieldList().isEmpty() || entryDyn.getDynamicObject("maincfassgrp") == null) {
            return Optional.empty();
        }

        return validateAvailable(mainItemWrapper, entryDyn.getDynamicObject("maincfassgrp").getString("value"), orgId);
    }

    /**
     * Stops at the first dimension value that fails. Blank JSON or an item without flex fields
     * passes.
     */
    public Optional<String> validateAvailable(CfMainItemWrapper mainItemWrapper, String valueJson, long orgId) {
        if (mainItemWrapper.getFlexFieldList().isEmpty() || StringUtils.isBlank(valueJson)) {
            return Optional.empty();
        }
        FlexValueJson flexValueJson = new FlexValueJson(valueJson);
        Map<String, Object> valueMap = flexValueJson.getValueMap();

        for (Entry<String, Object> valueMapEntry : valueMap.entrySet()) {
            Optional<String> error = singleValidate(valueMapEntry.getKey(), valueMapEntry.getValue(), mainItemWrapper, orgId);
            if (error.isPresent()) {
                return error;
            }
        }

        return Optional.empty();
    }

    /**
     * Skips values that are not Long ids or have no cached property. It then checks for a disabled
     * value before a non-leaf one, so only the first problem found is reported.
     */
    private Optional<String> singleValidate(String flexField, Object value, CfMainItemWrapper mainItemWrapper, long orgId) {
        FlexProperty flexProperty = getFlexPropertyCache().get(flexField);
        // Text values are not base data ids, so they are never looked up.
        if (!(value instanceof Long) || flexProperty == null) {
            return Optional.empty();
        }

        AssistCheckOption assistCheckOption = new AssistCheckOption();
        assistCheckOption.setFilterOrgId(orgId);

        // 禁用校验
        if (!isExcludedFromDisabledCheck(flexProperty)) {
            Boolean disabled = assistValueCheckService.isDisabled(flexProperty, (Long) value, assistCheckOption);
            if (disabled) {
                return Optional.of(ResManager.loadKDString("主表项目核算维度“%s”的值已经被禁用。", "CashFlowItemFlexValueValidateService_0", GLApp.instance.oppluginModule(), flexProperty.getName()));
            }
        }

        // 非明细项校验：只对主表项目要求明细的核算维度进行
        if (mainItemWrapper.getDetailFlexs().containsKey(flexProperty.getFlexField())) {
            // Runs only for dimensions that the main item marks as requiring detail, keyed by flex
            // field.
            Boolean nonLeaf = assistValueCheckService.isNonLeaf(flexProperty, (Long) value, assistCheckOption);
            if (nonLeaf) {
                return Optional.of(ResManager.loadKDString("主表项目核算维度“%s”的值为非明细项。", "CashFlowItemFlexValueValidateService_1", GLApp.instance.oppluginModule(), flexProperty.getName()));
            }
        }

        return Optional.empty();
    }

    /**
     * A null or empty exempt set exempts nothing, so every value gets the disabled check.
     */
    private boolean isExcludedFromDisabledCheck(FlexProperty flexProperty) {
        if (excludedValueSources == null || excludedValueSources.isEmpty()) {
            return false;
        }
        return excludedValueSources.contains(flexProperty.getValueSource());
    }

    protected Map<String, FlexProperty> getFlexPropertyCache() {
        return flexPropertyCache;
    }

    /**
     * Copied into a HashSet for constant-time lookups by value source.
     */
    private static Set<String> initExcludedValueSources() {
        return new HashSet<>(GLBillParamEnum.DISABLED_CHECK_EXCLUDED_VALUESOURCES.getListValue());
    }
}
