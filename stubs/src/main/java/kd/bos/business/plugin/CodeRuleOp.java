/*
 * Stand-in for the host platform's code-rule operation plug-in. When the operation's validators
 * are added it numbers the data entities by their code rule: a new entity without a number, or a
 * stored one whose number must be rebuilt, gets the next number of its group, the next again
 * while that one is already used (where the rule checks uniqueness); the numbers kept are checked
 * in one batch, each number once (by the first entity that has it), and a validator refuses the
 * entities whose kept number another bill has. When the operation returns, the numbers given to
 * entities that it did not carry out are taken back, to be handed out again.
 */
package kd.bos.business.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;

public class CodeRuleOp extends AbstractOperationServicePlugIn {
    protected UniqueBillno uniqueBillno = new UniqueBillno();
    protected CodeRuleServiceImp codeRuleService = new CodeRuleServiceImp();
    /** Added for imported data: refuses an entity that is still without a number. */
    protected AbstractValidator numberValidator = new AbstractValidator() {
        @Override
        public void validate() {
            for (ExtendedDataEntity e : dataEntities) {
                if (StringUtils.isBlank(e.getDataEntity().getString(billNoKey()))) {
                    addErrorMessage(e, "编号不能为空。");
                }
            }
        }
    };
    private final Set<DynamicObject> repeated = Collections.newSetFromMap(new IdentityHashMap<>());
    /** The entities numbered here, with their rule: the numbers of those that fail are taken back. */
    private final Map<DynamicObject, CodeRuleInfo> numbered = new IdentityHashMap<>();

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        generateNumber(e.getDataEntities());
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity e : dataEntities) {
                    if (repeated.contains(e.getDataEntity())) {
                        addErrorMessage(e, String.format("编号“%s”已存在。", e.getDataEntity().getString(billNoKey())));
                    }
                }
            }
        });
    }

    /** Signs the numbering of entities picked in a list; the stand-in's engine always hands the entities over, so there is nothing to sign. */
    protected void signResourceFromList() {
    }

    public void generateNumber(DynamicObject[] dataEntities) {
        String billNoKey = billNoKey();
        String entityNumber = billEntityType.getName();
        Map<DynamicObject, CodeRuleInfo> rules = new IdentityHashMap<>();
        List<DynamicObject> toNumber = new ArrayList<>();
        LinkedHashMap<String, DynamicObject> kept = new LinkedHashMap<>();
        for (DynamicObject o : dataEntities) {
            CodeRuleInfo rule = codeRuleService.getCodeRuleInfoFun().apply(o);
            if (rule == null) {
                continue;
            }
            rules.put(o, rule);
            if (o.getDataEntityState().getFromDatabase()
                    ? validateRebuildNumberAtUpdate(o, (BillEntityType) billEntityType, rule)
                    : StringUtils.isBlank(o.getString(billNoKey))) {
                toNumber.add(o);
            } else if (StringUtils.isNotBlank(o.getString(billNoKey)) && isOpenForOnlyNumber(billNoKey, rule, o)) {
                kept.putIfAbsent(o.getString(billNoKey), o);
            }
        }
        if (!kept.isEmpty()) {
            repeated.addAll(uniqueBillno.checkRepeatDateInDB(entityNumber, billNoKey, kept,
                    getQFilterExistsUniqueBillNo(billNoKey, kept)).values());
        }
        for (DynamicObject o : toNumber) {
            CodeRuleInfo rule = rules.get(o);
            String number;
            do {
                number = codeRuleService.getNumber(rule, o, orgId(o));
            } while (isOpenForOnlyNumber(billNoKey, rule, o)
                    && uniqueBillno.checkReatedInDB(entityNumber, getQFilterExistUniqueBillNo(billNoKey, number, o)));
            o.set(billNoKey, number);
            numbered.put(o, rule);
        }
    }

    /** Takes back the numbers given here to the entities that the operation did not carry out. */
    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        numbered.forEach((o, rule) -> {
            if (!e.getOperationResult().getSuccessPkIds().contains(o.getPkValue())) {
                codeRuleService.recycleNumber(rule, o, orgId(o), o.getString(billNoKey()));
            }
        });
        numbered.clear();
    }

    /** A stored entity gets a new number when a field that its rule groups by was changed (skip keys aside). */
    protected boolean validateRebuildNumberAtUpdate(DynamicObject dataEntity, BillEntityType entityType,
            CodeRuleInfo codeRuleInfo) {
        for (IDataEntityProperty p : dataEntity.getDataEntityState().getBizChangedProperties()) {
            if (codeRuleInfo.getGroupFields().contains(p.getName()) && !getSkipPropKeysForDirtyCheck().contains(p.getName())) {
                return true;
            }
        }
        return false;
    }

    protected List<String> getSkipPropKeysForDirtyCheck() {
        return Collections.emptyList();
    }

    protected boolean isOpenForOnlyNumber(String billNoFldKey, CodeRuleInfo codeRuleInfo, DynamicObject dynamicObject) {
        return codeRuleInfo.isCheckUnique();
    }

    protected QFilter[] getQFilterExistsUniqueBillNo(String billNoFldKey, LinkedHashMap<String, DynamicObject> billNoMap) {
        return new QFilter(billNoFldKey, "in", billNoMap.keySet()).toArray();
    }

    protected QFilter[] getQFilterExistUniqueBillNo(String billNoFldKey, String number, DynamicObject dynamicObject) {
        return new QFilter(billNoFldKey, "=", number).toArray();
    }

    private static String orgId(DynamicObject o) {
        return o.containsProperty("org") ? o.getString("org_id") : "0";
    }

    private String billNoKey() {
        return ((BillEntityType) billEntityType).getBillNo();
    }
}
