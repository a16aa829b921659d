/*
 * Checks the flex (auxiliary accounting dimension) values on a voucher entry against the entry's
 * account. There are two checks: that every dimension the account requires has a value, and that
 * each entered value is neither disabled nor, where the account requires detail, a non-leaf item.
 * The constructor loads the flex properties for all flex fields and the set of value sources
 * exempt from the disabled check. The object then serves repeated calls without loading them
 * again. Entry-based overloads pull the value JSON out of the entry and delegate to the JSON-based
 * overloads, and each check returns the first error message found.
 */
package kd.fi.gl.validate.flex;

import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.fi.bd.util.FlexUtils;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.enums.GLBillParamEnum;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.interfaces.service.assgrp.IAssistValueCheckService;
import kd.fi.gl.param.AssistCheckOption;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.voucher.validate.AccountWrapper;
import kd.fi.gl.voucher.validate.VchEntryWrapper;

public class AccountFlexValueValidateService {
    /**
     * Maps each flex field key to its property. Values whose key has no entry here are not
     * checked.
     */
    private Map<String, FlexProperty> flexPropertyCache;
    private final IAssistValueCheckService assistValueCheckService = GLServiceFactory.getService(IAssistValueCheckService.class);
    /**
     * Value sources listed in a bill parameter. Values from these sources skip the disabled check
     * but are still subject to the non-leaf check.
     */
    private final Set<String> excludedValueSources;

    /**
     * Both lookups run here, at construction, so building one instance and reusing it across many
     * entries avoids repeating them.
     */
    public AccountFlexValueValidateService() {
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
     * Reports a missing dimension when the account requires one and the entry has no assgrp object
     * at all. Otherwise it checks the stored value JSON.
     */
    public Optional<String> validateMustInput(AccountWrapper account, VchEntryWrapper entryDyn) {
        if (account.getRequiredFlexs().isEmpty()) {
            return Optional.empty();
        }
        // The entry's assgrp holds its dimension values as a JSON string in the field "value".
        DynamicObject flexValueDyn = entryDyn.getDynamicObject("assgrp");
        if (flexValueDyn == null) {
            return Optional.of(ResManager.loadKDString("未录核算维度", "AccountFlexValueValidateService_0", GLApp.instance.oppluginModule()));
        }
        String valueJson = flexValueDyn.getString("value");
        return validateMustInput(account, valueJson);
    }

    /**
     * Required flexes map each dimension key to the display name used in the message. Blank JSON
     * fails as soon as anything is required, and only the first missing dimension is reported.
     */
    public Optional<String> validateMustInput(AccountWrapper account, String valueJson) {
        if (account.getRequiredFlexs().isEmpty()) {
            return Optional.empty();
        }
        if (StringUtils.isBlank(valueJson)) {
            return Optional.of(ResManager.loadKDString("未录核算维度", "AccountFlexValueValidateService_0", GLApp.instance.oppluginModule()));
        }
        // The JSON is read as a plain map from dimension key to value, so numeric ids arrive as
        // numbers and text values as strings.
        Map<String, Object> map = SerializationUtils.fromJsonString(valueJson, Map.class);
        for (Entry<String, String> requiredFlex : account.getRequiredFlexs().entrySet()) {
            Object value = map.get(requiredFlex.getKey());
            // A number whose text form is "0" counts as empty; a string "0" does not. For example,
            // {"f1":0} fails for required key f1, while {"f1":"0"} passes.
            if (value == null || (!(value instanceof String) && "0".equals(String.valueOf(value)))) {
                return Optional.of(String.format(ResManager.loadKDString("未录具体核算维度：%s。", "AccountFlexValueValidateService_1", GLApp.instance.oppluginModule()),
                        requiredFlex.getValue()));
            }
        }

        return Optional.empty();
    }

    /**
     * The caller names the dimension field to read, so one entry can be checked against different
     * dimension groups. There is nothing to check when the account has no flex fields or the field
     * is empty.
     */
    public Optional<String> validateAvailable(AccountWrapper account, VchEntryWrapper entryDyn, String assgrp, long orgId) {
        if (account.getFlexFieldList().isEmpty() || entryDyn.getDynamicObject(assgrp) == null) {
            return Optional.empty();
        }

        return validateAvailable(account, entryDyn.getDynamicObject(assgrp).getString("value"), orgId);
    }

    /**
     * Same as above, but always reads the entry's assgrp field.
     */
    public Optional<String> validateAvailable(AccountWrapper account, DynamicObject entryDyn, long orgId) {
        if (account.getFlexFieldList().isEmpty() || entryDyn.getDynamicObject("assgrp") == null) {
            return Optional.empty();
        }

        return validateAvailable(account, entryDyn.getDynamicObject("assgrp").getString("value"), orgId);
    }

    /**
     * Checks each dimension value in turn and stops at the first failure, so at most one message
     * is returned. Blank JSON or an account without flex fields passes.
     */
    public Optional<String> validateAvailable(AccountWrapper account, String valueJson, long orgId) {
        if (account.getFlexFieldList().isEmpty() || StringUtils.isBlank(valueJson)) {
            return Optional.empty();
        }
        // FlexValueJson parses the JSON into a map from flex field to value.
        FlexValueJson flexValueJson = new FlexValueJson(valueJson);
        Map<String, Object> valueMap = flexValueJson.getValueMap();

        // Entries are checked in the map's iteration order, and that order decides which error is
        // reported when several values fail.
        for (Entry<String, Object> valueMapEntry : valueMap.entrySet()) {
            Optional<String> error = singleValidate(valueMapEntry.getKey(), valueMapEntry.getValue(), account, orgId);
            if (error.isPresent()) {
                return error;
            }
        }

        return Optional.empty();
    }

    /**
     * Runs the disabled check first and then the non-leaf check, so a disabled non-leaf value
     * reports only that it is disabled.
     */
    private Optional<String> singleValidate(String flexField, Object value, AccountWrapper accountItemWrapper, long orgId) {
        FlexProperty flexProperty = getFlexPropertyCache().get(flexField);
        // Only Long values are base data ids that can be looked up. Text values, and fields with
        // no cached property, pass without a check.
        if (!(value instanceof Long) || flexProperty == null) {
            return Optional.empty();
        }

        // The organisation id is passed to the check service so the status lookups are made for
        // that organisation.
        AssistCheckOption assistCheckOption = new AssistCheckOption();
        assistCheckOption.setFilterOrgId(orgId);

        // 禁用校验
        if (!isExcludedFromDisabledCheck(flexProperty)) {
            Boolean disabled = assistValueCheckService.isDisabled(flexProperty, (Long) value, assistCheckOption);
            if (disabled) {
                return Optional.of(ResManager.loadKDString("科目核算维度“%s”的值已经被禁用。", "AccountFlexValueValidateService_2", GLApp.instance.oppluginModule(), flexProperty.getName()));
            }
        }

        // 非明细项校验：只对科目要求明细的核算维度进行
        if (accountItemWrapper.getDetailFlexs().containsKey(flexProperty.getFlexField())) {
            // Runs only for dimensions the account marks as requiring detail, keyed by flex field.
            // Other dimensions accept parent items.
            Boolean nonLeaf = assistValueCheckService.isNonLeaf(flexProperty, (Long) value, assistCheckOption);
            if (nonLeaf) {
                return Optional.of(ResManager.loadKDString("科目核算维度“%s”的值为非明细项。", "AccountFlexValueValidateService_3", GLApp.instance.oppluginModule(), flexProperty.getName()));
            }
        }

        return Optional.empty();
    }

    /**
     * Returns true only when the dimension's value source is in the configured exempt set; an
     * empty or null set exempts nothing.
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
     * Copied into a HashSet so each membership test is a hash lookup.
     */
    private static Set<String> initExcludedValueSources() {
        return new HashSet<>(GLBillParamEnum.DISABLED_CHECK_EXCLUDED_VALUESOURCES.getListValue());
    }
}
