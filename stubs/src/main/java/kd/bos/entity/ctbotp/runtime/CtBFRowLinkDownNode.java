/* Stand-in for a source bill's node in the cross-tenant conversion links: the target rows converted from it. */
package kd.bos.entity.ctbotp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

public class CtBFRowLinkDownNode {
    private final Map<CtBFRowId, CtBFRowLinkDownNode> tNodes = new LinkedHashMap<>();

    public Map<CtBFRowId, CtBFRowLinkDownNode> getTNodes() {
        return tNodes;
    }
}
