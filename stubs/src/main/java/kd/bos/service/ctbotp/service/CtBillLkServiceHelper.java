/*
 * Stand-in for the host platform's cross-tenant conversion links: each push records which target
 * bills it made of which source bill (in-process); loadBillLinkDownNodes gives each asked source
 * bill that has targets its node.
 */
package kd.bos.service.ctbotp.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkDownNode;

public class CtBillLkServiceHelper {
    private static final Map<String, CtBFRowLinkDownNode> LINKS = new LinkedHashMap<>();

    static synchronized void link(String sourceEntity, Long sourceId, String targetEntity, Long targetId) {
        LINKS.computeIfAbsent(sourceEntity + "#" + sourceId, k -> new CtBFRowLinkDownNode()).getTNodes()
                .put(new CtBFRowId(targetEntity, targetId), new CtBFRowLinkDownNode());
    }

    public static synchronized Map<Long, CtBFRowLinkDownNode> loadBillLinkDownNodes(String tenantId, String accountId, String sourceEntity,
            Long[] sourceIds, boolean onlyDirect) {
        Map<Long, CtBFRowLinkDownNode> nodes = new LinkedHashMap<>();
        for (Long id : sourceIds) {
            CtBFRowLinkDownNode node = LINKS.get(sourceEntity + "#" + id);
            if (node != null) {
                nodes.put(id, node);
            }
        }
        return nodes;
    }
}
