/*
 * Stand-in for the host platform's code-rule service, over rows in the database: the rules
 * (t_bos_coderule: entity, org or 0 for every org, prefix, grouping fields, serial length), the
 * last serial of each group (t_bos_coderuleserial) and the numbers taken back (t_bos_coderecycle).
 * A group is the org and the values of the fields the rule groups by; a number taken back in a
 * group is handed out again before the next serial. An entity without a rule numbers as a plain
 * rule would: an eight-digit serial per org.
 */
package kd.bos.coderule.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CodeRuleServiceImp {
    private static final Log LOG = LogFactory.getLog(CodeRuleServiceImp.class);
    private static final DBRoute ROUTE = DBRoute.of("sys");

    /** How the operation finds the rule of a data entity: the rule of its entity for its org. */
    public Function<DynamicObject, CodeRuleInfo> getCodeRuleInfoFun() {
        return o -> getCodeRule(o.getDataEntityType().getName(), o.getLong("org.id"));
    }

    /** The entity's rule for the org, else its rule for every org (org 0); null when it has none. */
    public CodeRuleInfo getCodeRule(String entityNumber, long orgId) {
        return DB.query(ROUTE, "select fid, fprefix, fgroupfields, fseriallength, fcheckunique, fonlyforsubmit"
                + " from t_bos_coderule where fbizobject = ? and forgid in (?, 0) order by forgid desc",
                new Object[] {entityNumber, orgId}, rs -> {
                    if (!rs.next()) {
                        return null;
                    }
                    String fields = rs.getString(3);
                    List<String> groupFields = StringUtils.isBlank(fields) ? new ArrayList<>()
                            : new ArrayList<>(Arrays.asList(fields.trim().split("\\s*,\\s*")));
                    return new CodeRuleInfo(rs.getLong(1), StringUtils.isBlank(rs.getString(2)) ? "" : rs.getString(2),
                            groupFields, rs.getInt(4), "1".equals(rs.getString(5)), "1".equals(rs.getString(6)));
                });
    }

    /** The entity's rule for the org, or the plain one (no prefix, no grouping fields, eight digits). */
    public CodeRuleInfo getCodeRuleOrPlain(String entityNumber, long orgId) {
        CodeRuleInfo rule = getCodeRule(entityNumber, orgId);
        return rule != null ? rule : new CodeRuleInfo(0L, "", new ArrayList<>(), 8, false, false);
    }

    /** The next number of the data entity's group: the first number taken back, else the next serial. */
    public String getNumber(CodeRuleInfo rule, DynamicObject dataEntity, String orgId) {
        String group = groupKey(rule, dataEntity, orgId);
        Object[] key = {rule.getId(), group};
        String recycled = DB.query(ROUTE, "select min(fnumber) from t_bos_coderecycle where fruleid = ? and fgroupkey = ?",
                key, rs -> rs.next() ? rs.getString(1) : null);
        if (recycled != null) {
            DB.execute(ROUTE, "delete from t_bos_coderecycle where fruleid = ? and fgroupkey = ? and fnumber = ?",
                    new Object[] {rule.getId(), group, recycled});
            return recycled;
        }
        Integer last = DB.query(ROUTE, "select fmaxserial from t_bos_coderuleserial where fruleid = ? and fgroupkey = ?",
                key, rs -> rs.next() ? rs.getInt(1) : null);
        int serial = last == null ? 1 : last + 1;
        DB.execute(ROUTE, last == null
                ? "insert into t_bos_coderuleserial (fmaxserial, fruleid, fgroupkey, fid) values (?, ?, ?, ?)"
                : "update t_bos_coderuleserial set fmaxserial = ? where fruleid = ? and fgroupkey = ?",
                last == null ? new Object[] {serial, rule.getId(), group, DB.genLongId("t_bos_coderuleserial")}
                        : new Object[] {serial, rule.getId(), group});
        return rule.getPrefix() + String.format("%0" + Math.max(rule.getSerialLength(), 1) + "d", serial);
    }

    /** Takes the number back into the data entity's group; false when it is blank or already taken back. */
    public boolean recycleNumber(CodeRuleInfo rule, DynamicObject dataEntity, String orgId, String number) {
        if (StringUtils.isBlank(number)) {
            return false;
        }
        String group = groupKey(rule, dataEntity, orgId);
        Object[] row = {rule.getId(), group, number};
        boolean known = DB.query(ROUTE, "select 1 from t_bos_coderecycle where fruleid = ? and fgroupkey = ? and fnumber = ?",
                row, rs -> rs.next());
        if (known) {
            return false;
        }
        DB.execute(ROUTE, "insert into t_bos_coderecycle (fruleid, fgroupkey, fnumber, fid) values (?, ?, ?, ?)",
                new Object[] {rule.getId(), group, number, DB.genLongId("t_bos_coderecycle")});
        LOG.info("code rule: number {} taken back in group {}", number, group);
        return true;
    }

    /** The org and the id (or value) of each field the rule groups by, e.g. "1/1/202402". */
    private static String groupKey(CodeRuleInfo rule, DynamicObject dataEntity, String orgId) {
        StringBuilder key = new StringBuilder(orgId);
        for (String field : rule.getGroupFields()) {
            Object value = dataEntity.get(field);
            key.append('/').append(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return key.toString();
    }
}
