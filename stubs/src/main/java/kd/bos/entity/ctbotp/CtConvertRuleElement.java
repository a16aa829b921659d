/*
 * Stand-in for a cross-tenant conversion rule (src/main/resources/ctbotp/<id>.json): its id, source
 * and target entities, the field map (target field -> source field) and its save plug-ins, in order.
 */
package kd.bos.entity.ctbotp;

import java.util.List;
import java.util.Map;

public class CtConvertRuleElement {
    private final String id;
    private final String sourceEntity;
    private final String targetEntity;
    private final Map<String, String> fieldMap;
    private final List<String> savePlugins;

    public CtConvertRuleElement(String id, String sourceEntity, String targetEntity, Map<String, String> fieldMap,
            List<String> savePlugins) {
        this.id = id;
        this.sourceEntity = sourceEntity;
        this.targetEntity = targetEntity;
        this.fieldMap = fieldMap;
        this.savePlugins = savePlugins;
    }

    public String getId() {
        return id;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public Map<String, String> getFieldMap() {
        return fieldMap;
    }

    public List<String> getSavePlugins() {
        return savePlugins;
    }
}
