/*
 * Checks multi-column report scheme entities before save and gathers error messages per entity in
 * a ValidationResults. The check is based only on the "dc" direction values of the scheme's
 * entryentity rows.
 */
package kd.fi.gl.validate.service;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;

public class MulColSchemeValidationService {
    public ValidationResults validateWithConfig(Iterable<ExtendedDataEntity> entities,
                                                int maxColSize) {
        ValidationResults results = new ValidationResults();

        for (ExtendedDataEntity entity : entities) {
            DynamicObject scheme = entity.getDataEntity();
            DynamicObjectCollection entries = scheme.getDynamicObjectCollection("entryentity");

            // A scheme with no rows adds no error.
            if (!CollectionUtils.isEmpty(entries)) {
                // 提取dc字段的所有值
                Set<String> showTypes = entries.stream()
                        .map(e -> e.getString("dc"))
                        .collect(Collectors.toSet());

                // 移除“双向”后剩余的即为“借”或“贷”
                boolean hasBidirectional = showTypes.remove("2");
                // A "2" (bidirectional) row may not be mixed with any other direction. For
                // example, dc values {"2","1"} leave {"1"} after the remove, so the scheme fails.
                // At most one error is added per entity because the branches are exclusive.
                if (hasBidirectional && showTypes.size() > 0) {
                    String msg = ResManager.loadKDString("当前方案已配置“双向”，不可再选择方向为“借”或“贷”的科目或核算维度。请调整方案配置。",
                            "MulColSchemeValidationService_0", "fi-gl-opplugin");
                    results.addErrorMessage(entity, msg);
                } else if (hasBidirectional && entries.size() > maxColSize / 2) {
                    String msg = ResManager.loadKDString("报表栏目允许上限为%d行，保存失败。",
                            "MulColSchemeValidationService_1", "fi-gl-opplugin");
                    results.addErrorMessage(entity, String.format(msg, maxColSize));
                }
            }
        }

        return results;
    }
}
