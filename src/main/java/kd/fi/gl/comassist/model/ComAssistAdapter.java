/*
 * Groups orgs by the common-assist table of their books of the book types: by the whole table, or
 * by the fields of its balanced assists. An org whose book has no common assists in use falls
 * under the empty table.
 */
package kd.fi.gl.comassist.model;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.bd.business.service.comassist.CommonAssistField;

public final class ComAssistAdapter {

    private ComAssistAdapter() {
    }

    public static Map<ComAssistTable, Set<Long>> getComAssistTableToOrgIds(Collection<Long> orgIds, Collection<Long> bookTypeIds) {
        Map<ComAssistTable, Set<Long>> tables = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            for (Long bookTypeId : bookTypeIds) {
                ComAssistTable table = ComAssistTable.get(orgId, bookTypeId)
                        .orElseGet(() -> new ComAssistTable(Collections.emptyList(), Collections.emptyList()));
                tables.computeIfAbsent(table, t -> new HashSet<>()).add(orgId);
            }
        }
        return tables;
    }

    public static Map<List<CommonAssistField>, Set<Long>> getBalanceCommonAssistFields(Collection<Long> orgIds, Collection<Long> bookTypeIds) {
        Map<List<CommonAssistField>, Set<Long>> fields = new LinkedHashMap<>();
        getComAssistTableToOrgIds(orgIds, bookTypeIds).forEach((table, orgs) -> fields.computeIfAbsent(
                table.getBalancedCommonAssistKeys().stream().map(CommonAssistField::new).collect(Collectors.toList()),
                k -> new HashSet<>()).addAll(orgs));
        return fields;
    }
}
