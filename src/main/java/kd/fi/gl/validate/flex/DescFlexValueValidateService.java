/*
 * Checks the descriptive flex dimension values stored as JSON on voucher entries. Callers get an
 * Optional error message, empty meaning the check passed. validateMustInput looks for a value for
 * every required flex. validateAvailable walks every stored value and asks
 * IAssistValueCheckService whether a Long value is disabled for the given org. FlexProperty
 * metadata for all flex fields is loaded once per instance in the constructor, together with the
 * set of value sources that skip the disabled check, so the per-entry checks do no metadata
 * lookups.
 */
package kd.fi.gl.validate.flex;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.fi.bd.util.DescFlexUtils;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.enums.GLBillParamEnum;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.interfaces.service.assgrp.IAssistValueCheckService;
import kd.fi.gl.param.AssistCheckOption;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.voucher.validate.DescFlexesWrapper;
import kd.fi.gl.voucher.validate.VchEntryWrapper;

/**
 * 说明性维度的校验服务
 */
public class DescFlexValueValidateService {
    /**
     * Keyed by flex field identifier. It is filled once in the constructor and only read
     * afterwards, so a field added later is not seen by an existing instance.
     */
    private Map<String, FlexProperty> flexPropertyCache;
    private final IAssistValueCheckService assistValueCheckService;

    /**
     * Value sources whose flex values never get the disabled check. It is read once from the
     * GLBillParamEnum parameter when the instance is built.
     */
    private final Set<String> excludedValueSources;

    public DescFlexValueValidateService() {
        this.assistValueCheckService = (IAssistValueCheckService) GLServiceFactory.getService(IAssistValueCheckService.class);
        this.init();
        this.excludedValueSources = initExcludedValueSources();
    }

    /**
     * 初始化缓存
     */
    private void init() {
        // The null guard makes a repeat call reuse the loaded map instead of fetching every flex
        // property again.
        if (this.flexPropertyCache == null) {
            Map<String, Long> allFlexFieldIdMap = DescFlexUtils.getAllFlexFieldIdMap();
            this.flexPropertyCache = DescFlexUtils.batchGetFlexProperty(allFlexFieldIdMap.keySet().toArray(new String[0]));
        }
    }

    /**
     * 校验是否必录
     * @param descFlexes 说明性维度配置
     * @param entryDyn 分录
     * @return 校验结果
     */
    public Optional<String> validateMustInput(DescFlexesWrapper descFlexes, VchEntryWrapper entryDyn) {
        if (descFlexes.getRequiredFlexs().isEmpty()) {
            return Optional.empty();
        }

        // An entry with no descassgrp object gets the same message as one with a blank value JSON.
        DynamicObject flexValueDyn = entryDyn.getDynamicObject("descassgrp");
        if (flexValueDyn == null) {
            return Optional.of(ResManager.loadKDString("未录说明性维度", "DescFlexValueValidateService_0", GLApp.instance.oppluginModule()));
        }
        String valueJson = flexValueDyn.getString("value");
        return validateMustInput(descFlexes, valueJson);
    }

    /**
     * 校验必录是否完整
     * @param descFlexes 说明性维度配置
     * @param valueJson 说明性维度值
     * @return 校验结果
     */
    public Optional<String> validateMustInput(DescFlexesWrapper descFlexes, String valueJson) {
        if (descFlexes.getRequiredFlexs().isEmpty()) {
            return Optional.empty();
        }

        if (StringUtils.isBlank(valueJson)) {
            return Optional.of(ResManager.loadKDString("未录说明性维度", "DescFlexValueValidateService_0", GLApp.instance.oppluginModule()));
        }

        // The JSON is parsed as a plain map keyed by flex field, with no FlexValueJson wrapper.
        Map<String, Object> map = SerializationUtils.fromJsonString(valueJson, Map.class);
        for (Map.Entry<String, String> requiredFlex : descFlexes.getRequiredFlexs().entrySet()) {
            Object value = map.get(requiredFlex.getKey());
            // A missing key fails. So does any non-String value that prints as "0", such as a Long
            // id of 0, since that means nothing was picked. A String "0" passes. For example,
            // required {"f1": "Dept"} with value {"f1": 0} returns the message naming "Dept". Only
            // the first missing flex is reported.
            if (value == null || (!(value instanceof String) && "0".equals(String.valueOf(value)))) {
                return Optional.of(String.format(ResManager.loadKDString("未录具体说明性维度：%s。", "DescFlexValueValidateService_1", GLApp.instance.oppluginModule()),
                        requiredFlex.getValue()));
            }
        }

        return Optional.empty();
    }

    /**
     * 校验说明性辅助项数据是否可用
     *
     * @param descFlexes 说明性维度配置
     * @param entryDyn 分录动态对象
     * @param assgrp 辅助项字段名
     * @return 校验结果
     */
    public Optional<String> validateAvailable(DescFlexesWrapper descFlexes, VchEntryWrapper entryDyn, String assgrp, Long orgId) {
        // Nothing to check when the config has no flex fields or the entry has no object under the
        // given assgrp field name. Unlike validateMustInput, a missing value is not an error here.
        if (descFlexes.getFlexFieldList().isEmpty() || entryDyn.getDynamicObject(assgrp)==null) {
            return Optional.empty();
        }
        return validateAvailable(descFlexes, entryDyn.getDynamicObject(assgrp).getString("value"), orgId);
    }

    /**
     * 校验说明性辅助项数据是否可用
     *
     * @param descFlexes 说明性维度配置
     * @param valueJson 说明性维度值
     * @return 校验结果
     */
    public Optional<String> validateAvailable(DescFlexesWrapper descFlexes, String valueJson, Long orgId) {
        if (descFlexes.getFlexFieldList().isEmpty() || StringUtils.isBlank(valueJson)) {
            return Optional.empty();
        }

        FlexValueJson flexValueJson = new FlexValueJson(valueJson);
        Map<String, Object> valueMap = flexValueJson.getValueMap();
        // Stops at the first failing value, so at most one message is returned per entry.
        for (Map.Entry<String, Object> valueMapEntry : valueMap.entrySet()) {
            Optional<String> error = singleValidate(valueMapEntry.getKey(), valueMapEntry.getValue(), orgId);
            if (error.isPresent()) {
                return error;
            }
        }
        return Optional.empty();
    }

    /**
     * 校验说明性维度值是否有效
     * @param flexField 维度属性标识
     * @param value 维度值
     * @param orgId 组织id
     * @return 校验结果
     */
    private Optional<String> singleValidate(String flexField, Object value, Long orgId) {
        FlexProperty flexProperty = getFlexPropertyCache().get(flexField);
        // Only Long values, which are taken as base data ids, are checked. Other value types, and
        // fields missing from the property cache, pass without a check.
        if (!(value instanceof Long) || flexProperty == null) {
            return Optional.empty();
        }

        // The exclusion is tested first, so excluded value sources never reach the remote disabled
        // lookup.
        if (!isExcludedFromDisabledCheck(flexProperty)) {
            boolean disabled = isDisabled(flexProperty, value, orgId);
            if (disabled) {
                return Optional.of(ResManager.loadKDString("%1$s：说明性维度“%2$s”的值已经被禁用。",
                        "OrgFlexValueAvailableValidator_5", GLApp.instance.oppluginModule(),
                        flexField, flexProperty.getName()));
            }
        }

        return Optional.empty();
    }

    /**
     * 判断维度值是否禁用
     * @param flexProperty 维度属性
     * @param value 维度值
     * @param orgId 所属组织
     * @return 是否禁用
     */
    protected boolean isDisabled(FlexProperty flexProperty, Object value, Long orgId) {
        // The org filter limits the disabled check to the given org's view of the data. A null
        // orgId is passed through as given.
        AssistCheckOption assistCheckOption = new AssistCheckOption();
        assistCheckOption.setFilterOrgId(orgId);
        return assistValueCheckService.isDisabled(flexProperty, (Long) value, assistCheckOption);
    }

    /**
     * Protected along with isDisabled, so a subclass can supply its own metadata or disabled
     * check.
     */
    protected Map<String, FlexProperty> getFlexPropertyCache() {
        return this.flexPropertyCache;
    }

    /**
     * 是否排除校验值是否禁用
     */
    private boolean isExcludedFromDisabledCheck(FlexProperty flexProperty) {
        //没有配置排除值来源逻辑，那么都不排除，参与校验
        if (excludedValueSources == null || excludedValueSources.isEmpty()) {
            return false;
        }

        // Matches the property's value source against the configured set by string equality.
        return excludedValueSources.contains(flexProperty.getValueSource());
    }

    private static Set<String> initExcludedValueSources() {
        return new HashSet<>(GLBillParamEnum.DISABLED_CHECK_EXCLUDED_VALUESOURCES.getListValue());
    }
}
