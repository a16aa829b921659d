/*
 * Builds the account-current assist values of (account, assist group) pairs: the values of the
 * assist group that fall on the account's account-current dimensions.
 */
package kd.fi.gl.business.service.reciprocal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.reciprocal.ReciprocalUtils;

public class UnAcccurrentUpdateUtil {

    /**
     * For each (account id, assist group id) pair, keeps only those of the account's flex fields
     * that have a non-null value in the group. For example, account 1 with fields [a, b] and group
     * 9 holding {"a":5,"c":6} gives (1,9) -> {a=5}.
     */
    public static Map<Pair<Long, Long>, Map<String, Object>> buildCurrentAssgrp(List<Pair<Long, Long>> acctToAssgrp,
            Map<Long, List<String>> acctIdToFlexFields) {
        // One query covers all distinct assist group ids. Each group's value is JSON text keyed by
        // flex field.
        Map<Long, String> assgrpValues = new HashMap<>(acctToAssgrp.size());
        for (DynamicObject row : QueryServiceHelper.query("gl_assist", "id,value",
                new QFilter("id", "in", acctToAssgrp.stream().map(Pair::getRight).collect(Collectors.toSet())).toArray())) {
            assgrpValues.put(row.getLong("id"), row.getString("value"));
        }
        Map<Pair<Long, Long>, Map<String, Object>> result = new HashMap<>(acctToAssgrp.size());
        for (Pair<Long, Long> pair : acctToAssgrp) {
            String json = assgrpValues.get(pair.getRight());
            // A group that is not found or has an empty value is read as an empty map, so its pair
            // gets an empty result instead of a parse failure.
            Map<String, Object> values = json == null || json.isEmpty() ? Collections.emptyMap() : JSON.parseObject(json);
            // The TreeMap keeps the fields in name order when the result is iterated.
            Map<String, Object> current = new TreeMap<>();
            // An account with no flex fields listed gets an empty map.
            for (String flexField : acctIdToFlexFields.getOrDefault(pair.getLeft(), Collections.emptyList())) {
                if (values.get(flexField) != null) {
                    current.put(flexField, values.get(flexField));
                }
            }
            // If the same pair is given twice, both occurrences map to one key with the same
            // content.
            result.put(pair, current);
        }
        return result;
    }

    /** Writes off again the account's account-current entries (its versions by master id) that are not written off. */
    public static void asyncReCalUnAcccurrent(Long orgId, Long bookTypeId, Long accountTableId, Long acctMasterId) {
        List<Long> acctIds = new ArrayList<>();
        // Gathers every version of the master, since the only filter is masterid.
        for (DynamicObject row : QueryServiceHelper.query("bd_accountview", "id", new QFilter("masterid", "=", acctMasterId).toArray())) {
            acctIds.add(row.getLong("id"));
        }
        Set<Long> open = new HashSet<>();
        // Gathers the org's book-type entries on those versions, leaving out rows whose status is
        // "2".
        for (DynamicObject row : QueryServiceHelper.query("gl_acccurrent", "id", new QFilter[] {new QFilter("org", "=", orgId),
                new QFilter("booktype", "=", bookTypeId), new QFilter("account", "in", acctIds), new QFilter("status", "!=", "2")})) {
            open.add(row.getLong("id"));
        }
        // Calls the write-off only when there is at least one such entry.
        if (!open.isEmpty()) {
            ReciprocalUtils.preciseWriteOff(orgId, bookTypeId, accountTableId, Collections.singletonList(acctMasterId), acctIds, open);
        }
    }
}
