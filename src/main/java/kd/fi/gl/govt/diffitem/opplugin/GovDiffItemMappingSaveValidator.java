/*
 * Validates diff-item mapping records before they are saved. First it rejects any record whose
 * combination of group, check-account master id and diff-account master id repeats another record
 * in the same batch or a stored mapping. Then it checks account categories for both the diff
 * account and the check account. Category codes are loaded once for the whole batch and shared by
 * both account checks. Every check runs on every record, so one record can collect several error
 * messages.
 */
package kd.fi.gl.govt.diffitem.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.QFBuilder;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.govt.constant.GovDiffType;
import kd.fi.gl.util.GLApp;

import org.apache.commons.lang3.tuple.Triple;

public class GovDiffItemMappingSaveValidator extends AbstractValidator {


    @Override
    public void validate() {
        checkRepeatWithMapping(dataEntities);
        checkAccount(dataEntities);
    }

    void checkAccount(ExtendedDataEntity[] dataEntities) {
        // Built once from both account-type ids of every record. It maps each type id to its
        // category code and is reused for each record below.
        Map<Long, String> accountTypeMap = getAccountTypeMap(dataEntities);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {

            // A mismatch is reported only when the diff account's category code was found. The
            // check-account rules still run on the next line, even for records already flagged
            // here.
            if (checkInvalidateAcctType(extendedDataEntity.getDataEntity(), accountTypeMap)) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("“差异项目”与“差异科目”不匹配。", "GovDiffItemMappingSaveValidator_0", GLApp.instance.oppluginModule()));
            }
            checkCheckAcc(extendedDataEntity, accountTypeMap);
        }
    }

    void checkCheckAcc(ExtendedDataEntity data, Map<Long, String> accountTypeMap) {
        DynamicObject diffItemMapping = data.getDataEntity();
        // If any one of the three flags is true, the check account counts as cash-like and is
        // rejected.
        boolean isCash = Stream.of("checkacc.iscash",
                "checkacc.isbank",
                "checkacc.iscashequivalent").anyMatch(diffItemMapping::getBoolean);
        if (isCash) {
            addErrorMessage(data, ResManager.loadKDString("“检查科目”不能是现金类科目。", "GovDiffItemMappingSaveValidator_4", GLApp.instance.oppluginModule()));
        }
        long acctTypeId = diffItemMapping.getLong("checkacc.accounttype.id");
        // If the type id is absent from the map, get returns null, and the set never holds null,
        // so no error is raised.
        if (DIFF_ACC_TYPES.contains(accountTypeMap.get(acctTypeId))) {
            addErrorMessage(data, ResManager.loadKDString("“检查科目”不能选择“科目类别”为损益、预算收入、预算支出、预算结余类的科目。", "GovDiffItemMappingSaveValidator_5", GLApp.instance.oppluginModule()));
        }
    }

    /**
     * Category codes a check account may not have. They are compared with the codes loaded by
     * getAccountTypeMap.
     */
    private final Set<String> DIFF_ACC_TYPES = new HashSet<>(Arrays.asList("4", "A", "B", "C"));

    boolean checkInvalidateAcctType(DynamicObject mappingItem, Map<Long, String> accountTypeMap) {
        GovDiffType diffType = GovDiffType.of(mappingItem.getString("group.difftype"));
        String acctType = accountTypeMap.get(mappingItem.getLong("diffacc.accounttype.id"));
        String plType = mappingItem.getString("diffacc.pltype");
        boolean emptyAcctTYPE = acctType == null;
        boolean correctAcctType = diffType.checkAcctType(acctType);
        boolean correctPlType = diffType.checkPlType(plType);
        // Returns true when the category is known and either the category or pltype fails the
        // group's diff type. When the category is null, the result is always false.
        return !emptyAcctTYPE && (!correctAcctType || !correctPlType);
    }

    Map<Long, String> getAccountTypeMap(ExtendedDataEntity[] dataEntities) {
        Map<Long, String> accountTypeMap = new HashMap<>(4);
        List<Long> typeIds = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dyo = dataEntity.getDataEntity();
            typeIds.add(dyo.getLong("diffacc.accounttype.id"));
            typeIds.add(dyo.getLong("checkacc.accounttype.id"));
        }
        // The keys of the map returned by loadFromCache are the type ids. Each entry adds its
        // accounttype code under that id.
        BusinessDataServiceHelper.loadFromCache("bd_accounttype", "accounttype",
                new QFilter("id", "in", typeIds).toArray()).forEach((id, dyo) -> {
            accountTypeMap.put((Long) id, dyo.getString("accounttype"));
        });
        return accountTypeMap;
    }

    void checkRepeatWithMapping(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity extendedDataEntity : getRepeatedDiffItem(dataEntities)) {
            DynamicObject mappingItem = extendedDataEntity.getDataEntity();
            String typeName = mappingItem.getLocaleString("group.name").getLocaleValue();
            String checkAcc = mappingItem.getString("checkacc.number");
            String diffAcc = mappingItem.getString("diffacc.number");
            // A null number means the record has no diff account, so a separate message without a
            // diff-account number is used.
            if (diffAcc == null) {
                addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("“%1$s”下已存在检查科目“%2$s”和空差异科目的映射关系。", "GovDiffItemMappingSaveValidator_1", GLApp.instance.oppluginModule()),
                                typeName, checkAcc));
            } else {
                addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("“%1$s”下已存在检查科目“%2$s”和差异科目“%3$s”的映射关系。", "GovDiffItemMappingSaveValidator_2", GLApp.instance.oppluginModule()),
                                typeName, checkAcc, diffAcc));
            }
        }
    }


    /**
     * 检查保存重复
     *
     * @param dataEntities 这次操作提交的数据
     * @return 已存在的
     */
    Set<ExtendedDataEntity> getRepeatedDiffItem(ExtendedDataEntity[] dataEntities) {
        Set<Long> typeIds = new HashSet<>(32);
        Set<Long> itemIds = new HashSet<>(dataEntities.length);
        Set<Long> diffAccIds = new HashSet<>(32);
        Set<Long> checkAccIds = new HashSet<>(32);
        // key2Entity keeps only the first record for each (group, check master id, diff master id)
        // key. Only that record can later be matched against stored rows.
        Map<Triple<Long, Long, Long>, ExtendedDataEntity> key2Entity = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity diffMappingEntity : dataEntities) {
            DynamicObject diffMapping = diffMappingEntity.getDataEntity();
            // The ids of the records being saved are excluded from the query, so a record being
            // edited is never matched against its own stored row.
            itemIds.add(diffMapping.getLong("id"));
            long diffItem = diffMapping.getLong(GLField.id_("group"));
            long checkAcc = diffMapping.getLong(mid_("checkacc"));
            long diffAcc = diffMapping.getLong(mid_("diffacc"));
            typeIds.add(diffItem);
            checkAccIds.add(checkAcc);
            diffAccIds.add(diffAcc);
            Triple<Long, Long, Long> matchKey = Triple.of(diffItem, checkAcc, diffAcc);
            // A later record with the same key in this batch gets the in-batch duplicate message
            // and is not put in the map.
            if (key2Entity.containsKey(matchKey)) {
                addImportRepeatDataMsg(diffMappingEntity);
            } else {
                key2Entity.put(matchKey, diffMappingEntity);
            }
        }

        // A diff account id of 0L stands for "no diff account". It is swapped for null in the id
        // set used by the diff-account filter.
        if (diffAccIds.remove(0L)) {
            diffAccIds.add(null);
        }
        Set<ExtendedDataEntity> repeatedEntities = new HashSet<>(8);
        // The diff-account condition is built as a left join on diffacc over the collected master
        // ids.
        QFilter diffAccF = QFilter.join("diffacc", "diffacc.masterid", new QFilter("diffacc.masterid", "in", diffAccIds), ORMHint.JoinHint.LEFT, false);
        // Each in-filter matches its own field separately, so stored rows can pass with
        // combinations that no record in the batch has. For example, with a batch of (g1,c1,d1)
        // and (g1,c2,d2), a stored row (g1,c1,d2) passes the filters but finds no key below.
        QFilter[] filters = new QFBuilder()
                .add("id", "not in", itemIds)
                .add("group", "in", typeIds)
                .add("checkacc.masterid", "in", checkAccIds)
                .add(diffAccF)
                .toArray();
        for (Row diffMappingRow : QueryServiceHelper.queryDataSet("getRepeatedDiffItem",
                "gl_diffitemmapping",
                "checkacc.masterid, diffacc.masterid, group",
                filters, null)) {
            ExtendedDataEntity diffItemEntity = key2Entity.get(
                    Triple.of(
                            diffMappingRow.getLong("group"),
                            diffMappingRow.getLong("checkacc.masterid"),
                            diffMappingRow.getLong("diffacc.masterid")));
            // Only rows whose full triple equals a batch key mark that batch record as repeated.
            if (diffItemEntity != null) {
                repeatedEntities.add(diffItemEntity);
            }
        }
        return repeatedEntities;
    }

    /**
     * Reports a record that duplicates an earlier record in the same submitted batch.
     */
    void addImportRepeatDataMsg(ExtendedDataEntity diffMappingEntity) {
        DynamicObject mappingItem = diffMappingEntity.getDataEntity();
        String typeName = mappingItem.getLocaleString("group.name").getLocaleValue();
        String checkAcc = mappingItem.getString("checkacc.number");
        String diffAcc = mappingItem.getString("diffacc.number");
        addErrorMessage(diffMappingEntity, String.format(
                ResManager.loadKDString("导入数据中“%1$s”下检查科目“%2$s”和差异科目“%3$s”存在重复映射关系。",
                        "GovDiffItemMappingSaveValidator_3",
                        GLApp.instance.oppluginModule()), typeName, checkAcc, diffAcc));
    }

    static String mid_(String fieldName) {
        // For example, "checkacc" becomes "checkacc.masterid".
        return fieldName + ".masterid";
    }

    /**
     * Public override that passes straight through to the base class.
     */
    @Override
    public void addErrorMessage(ExtendedDataEntity dataEntity, String content) {
        super.addErrorMessage(dataEntity, content);
    }
}
