/*
 * Stand-in for a cross-tenant conversion rule (src/main/resources/ctbotp/<id>.json): its id, the
 * field map (target field -> source field) and its save plug-ins, in order.
 */
package kd.bos.entity.ctbotp;

import java.util.List;
import java.util.Map;

public class CtConvertRuleElement {
    private final String id;
    private final Map<String, String> fieldMap;
    private final List<String> savePlugins;

    public CtConvertRuleElement(String id, Map<String, String> fieldMap, List<String> savePlugins) {
        this.id = id;
        this.fieldMap = fieldMap;
        this.savePlugins = savePlugins;
    }

    public String getId() {
        return id;
    }

    public Map<String, String> getFieldMap() {
        return fieldMap;
    }

    public List<String> getSavePlugins() {
        return savePlugins;
    }
}
