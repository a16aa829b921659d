/*
 * Composite cache keys made of ids: createGroupKey joins an org id and a book type id, e.g.
 * "100_7", and the readers split such keys back into their ids.
 */
package kd.fi.gl.util;

import kd.bos.dataentity.Tuple;

public class OrgBookTypeUtil {
    private static final String SEPARATOR = "_";

    public static String createGroupKey(long orgId, long bookTypeId) {
        return orgId + SEPARATOR + bookTypeId;
    }

    public static Tuple<Long, Long> getOrgIdBookTypeIdTupleByGroupKey(String groupKey) {
        Long[] ids = getIdArrayFromKeySplit(groupKey);
        return Tuple.create(ids[0], ids[1]);
    }

    /** Every id of a key, in order; "100_7_3" gives 100, 7 and 3. */
    public static Long[] getIdArrayFromKeySplit(String key) {
        String[] parts = key.split(SEPARATOR);
        Long[] ids = new Long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            ids[i] = Long.valueOf(parts[i]);
        }
        return ids;
    }
}
