/*
 * Stand-in for the host platform's code-rule service helper: numbers of an entity for an org by
 * the entity's rule in the database (CodeRuleServiceImp). getNumber hands out a number taken back
 * in the data entity's group first, then the group's next serial; recycleNumber takes a number
 * that a bill no longer uses back into its group.
 */
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final CodeRuleServiceImp SERVICE = new CodeRuleServiceImp();

    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return SERVICE.getNumber(SERVICE.getCodeRuleOrPlain(entityNumber, org(orgId)), dataEntity, orgId);
    }

    public static boolean recycleNumber(String entityNumber, DynamicObject dataEntity, String orgId, String number) {
        return SERVICE.recycleNumber(SERVICE.getCodeRuleOrPlain(entityNumber, org(orgId)), dataEntity, orgId,
                number);
    }

    private static long org(String orgId) {
        return orgId == null || orgId.trim().isEmpty() ? 0L : Long.parseLong(orgId.trim());
    }
}
