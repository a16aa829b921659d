/*
 * Stand-in for the host platform's cross-tenant conversion (BOTP): it converts source bills into
 * new target bills by a rule (src/main/resources/ctbotp/<rule id>.json; the rules between two
 * entities are listed in ctbotp/rules.properties, source.target=rule,...). Each target gets a new id
 * and the mapped fields of its source (target field <- source field); the data carried with it
 * holds every base-data field of the source and its id. The rule's save plug-ins then run on the
 * targets and that data, and the targets are saved. Every tenant's rows are in the one database,
 * so the targets are saved beside their sources; each push is recorded by printing it, and its
 * links (target made of source) are kept for CtBillLkServiceHelper.
 */
package kd.bos.service.ctbotp.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.entity.ctbotp.CtDataBaseDataValue;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.entity.ctbotp.plugin.save.ICtSavePlugIn;
import kd.bos.entity.ctbotp.plugin.save.args.AfterBatchSetBaseDataEventArg;
import kd.bos.entity.ctbotp.runtime.CtConvertOperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.Settings;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CtConvertServiceHelper {

    /** The rules that convert the source entity's bills into the target entity's. */
    public static List<CtConvertRuleElement> loadRules(String sourceEntity, String targetEntity) {
        List<CtConvertRuleElement> rules = new ArrayList<>();
        for (String ruleId : Settings.load("ctbotp/rules.properties").getProperty(sourceEntity + "." + targetEntity, "").split(",")) {
            if (!ruleId.isBlank()) {
                rules.add(loadRule(ruleId.trim()));
            }
        }
        return rules;
    }

    public static CtConvertRuleElement loadRule(String ruleId) {
        try (InputStream in = CtConvertServiceHelper.class.getClassLoader().getResourceAsStream("ctbotp/" + ruleId + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no conversion rule " + ruleId);
            }
            JSONObject rule = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            Map<String, String> fieldMap = new LinkedHashMap<>();
            rule.getJSONObject("fields").forEach((target, source) -> fieldMap.put(target, String.valueOf(source)));
            return new CtConvertRuleElement(ruleId, fieldMap, rule.getJSONArray("plugins").toJavaList(String.class));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static CtConvertOperationResult push(String tenantId, String accountId, String sourceEntity, String targetEntity,
            String ruleId, List<Long> sourceIds) {
        CtConvertRuleElement rule = loadRule(ruleId);
        MainEntityType sourceType = EntityMetadataCache.getDataEntityType(sourceEntity);
        MainEntityType targetType = EntityMetadataCache.getDataEntityType(targetEntity);
        Map<Object, DynamicObject> sources = new LinkedHashMap<>();
        for (DynamicObject source : BusinessDataServiceHelper.load(sourceIds.toArray(), sourceType)) {
            sources.put(source.getPkValue(), source);
        }
        CtConvertOperationResult result = new CtConvertOperationResult();
        List<DynamicObject> targets = new ArrayList<>();
        List<CtDataEntity> carried = new ArrayList<>();
        for (Long sourceId : sourceIds) {
            DynamicObject source = sources.get(sourceId);
            if (source == null) {
                result.getReporter().getFailIds().put(sourceId, "no " + sourceEntity + " " + sourceId);
                continue;
            }
            DynamicObject target = new DynamicObject(targetType);
            Long targetId = DB.genLongId(targetType.getAlias());
            target.set("id", targetId);
            rule.getFieldMap().forEach((targetField, sourceField) -> target.set(
                    isBaseData(sourceType, sourceField) ? targetField + "_id" : targetField,
                    source.get(isBaseData(sourceType, sourceField) ? sourceField + "_id" : sourceField)));
            List<CtDataEntityField> fields = new ArrayList<>();
            for (IDataEntityProperty p : sourceType.getProperties()) {
                if (p instanceof BasedataProp) {
                    fields.add(new CtDataEntityField(p.getName(), new CtDataEntityFieldValue(
                            new CtDataBaseDataValue(String.valueOf(source.get(p.getName() + "_id"))))));
                }
            }
            targets.add(target);
            carried.add(new CtDataEntity(targetId, fields));
            CtBillLkServiceHelper.link(sourceEntity, sourceId, targetEntity, targetId);
        }
        for (String plugin : rule.getSavePlugins()) {
            newPlugin(plugin).afterBatchSetBaseData(new AfterBatchSetBaseDataEventArg(carried, targets));
        }
        SaveServiceHelper.save(targets.toArray(new DynamicObject[0]));
        System.out.println("ctbotp push tenant=" + tenantId + " account=" + accountId + " rule=" + ruleId + " sources="
                + sourceIds + " targets=" + carried.stream().map(CtDataEntity::getId).toList()
                + " failed=" + result.getReporter().getFailIds());
        return result;
    }

    private static boolean isBaseData(MainEntityType type, String field) {
        return type.getProperty(field) instanceof BasedataProp;
    }

    private static ICtSavePlugIn newPlugin(String className) {
        try {
            return (ICtSavePlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
