/*
 * Rejects changes to vouchers that already have downstream intercompany reconciliation data.
 * Vouchers with status A are left out, and the rest go to IctRecordUtil.findIctData, which reports
 * which vouchers and which of their entry ids carry such data. An instance built through
 * blockAll() rejects every such voucher outright. One built through the public constructor rejects
 * a voucher only when a marked entry was removed, or when a controlled header field, a configured
 * extension field or a field on a marked entry changed, as read from the entity's change-tracking
 * state.
 */
package kd.fi.gl.voucher.validate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.IctRecordUtil;

/**
 * 凭证内部交易对账数据变更校验器
 */
public class VoucherIctDataChangeValidator extends AbstractValidator {

    /**
     * Header properties whose change blocks the operation; they are matched against names from
     * getBizChangedProperties.
     */
    private static final List<String> ICT_HEADER_FIELDS = Arrays.asList(GLField.id_("vouchertype"), "billno", "sourcetype",
            GLField.id_("sourcebilltype"), "bookeddate", GLField.id_("period"),
            "bizdate", GLField.id_("org"), GLField.id_("booktype"));
    /**
     * Entry properties that are checked only on entries carrying intercompany data.
     */
    private static final List<String> ICT_ENTRY_FIELDS = Arrays.asList("edescription", "account_id",
            "assgrp_id", "debitori", "creditori", "debitlocal",
            "creditlocal", "localrate", "currency_id", "ebizdate",
            GLField.id_("maincfitem"), GLField.id_("maincfassgrp"), "maincforiamount",
            "maincfamount", "maincfcurrency_id");

    /**
     * When true, any voucher with intercompany data is rejected whether or not it was changed.
     */
    private final boolean blockAll;

    public VoucherIctDataChangeValidator() {
        this(false);
    }

    public static VoucherIctDataChangeValidator blockAll() {
        return new VoucherIctDataChangeValidator(true);
    }

    private VoucherIctDataChangeValidator(boolean blockAll) {
        this.blockAll = blockAll;
    }

    /**
     * Entities with a null data entity pass the status filter; Collectors.toMap throws if two
     * entities share a primary key.
     */
    @Override
    public void validate() {
        // 跳过单据状态为A的凭证
        Map<Long, ExtendedDataEntity> dynMap = Arrays.stream(dataEntities)
                .filter(x -> x.getDataEntity() == null || !"A".equals(x.getDataEntity().getString("billstatus")))
                .collect(Collectors.toMap(x -> (Long) x.getBillPkId(), x -> x));
        if (dynMap.isEmpty()) {
            return;
        }

        List<DynamicObject> dynColl = dynMap.values().stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        IctRecordUtil.IctDataResult ictData = IctRecordUtil.findIctData(dynColl);
        if (ictData.isEmpty()) {
            return;
        }

        Set<Long> vchIdsWithIctData = ictData.getVoucherIds();
        // With more than one voucher in play, the message includes the voucher's bill number so
        // the user can tell which one failed.
        boolean isBatch = dynMap.size() > 1;
        for (Long vchId : vchIdsWithIctData) {
            ExtendedDataEntity extEntity = dynMap.get(vchId);
            // Voucher ids not in dynMap are skipped, since there is no entity to attach a message
            // to.
            if (extEntity == null) {
                continue;
            }
            Set<Long> ictEntryIds = ictData.getEntryIdsByVoucher(vchId);
            if (blockAll) {
                addMessage(extEntity, buildMessage(extEntity, isBatch), ErrorLevel.Error);
            } else if (hasIctEntryDeleted(extEntity, ictEntryIds) || hasControlFieldChanged(extEntity, ictEntryIds)) {
                addMessage(extEntity, buildMessage(extEntity, isBatch), ErrorLevel.Error);
            }
        }
    }

    private String buildMessage(ExtendedDataEntity extEntity, boolean isBatch) {
        // 校验不通过：已存在下游内部交易对账数据，当前操作失败。
        if (isBatch) {
            String billNo = extEntity.getDataEntity().getString("billno");
            return ResManager.loadKDString("凭证%1$s：已存在下游内部交易对账数据，当前操作失败。",
                    "VoucherIctDataChangeValidator_1", "fi-gl-opplugin", new Object[]{billNo});
        } else {
            return ResManager.loadKDString("已存在下游内部交易对账数据，当前操作失败。",
                    "VoucherIctDataChangeValidator_0", "fi-gl-opplugin", new Object[0]);
        }
    }

    /**
     * Entry ids recorded in the primary-key snapshot for table T_GL_VOUCHERENTRY, the entries as
     * loaded, are compared with the entries now present, and a marked entry among the missing ones
     * counts as deleted. Example: loaded {1,2,3}, present {1,3} and marked {2} give true. An
     * absent entries property returns false.
     */
    private boolean hasIctEntryDeleted(ExtendedDataEntity extEntity, Set<Long> ictEntryIds) {
        if (ictEntryIds.isEmpty()) {
            return false;
        }
        // 检查标识了内部交易的分录是否被删除
        // 通过原始分录快照和提交的数据比较，查看分录是否有被删除
        DynamicObject current = extEntity.getDataEntity();
        if (!current.containsProperty("entries")) {
            return false;
        }
        // 收集原始分录id
        Set<Long> originalEntryIds = new HashSet<>();
        current.getDataEntityState().getPkSnapshotSet().Snapshots.stream()
                .filter(x -> "T_GL_VOUCHERENTRY".equalsIgnoreCase(x.TableName) && x.Oids != null)
                .flatMap(x -> Arrays.stream(x.Oids)).forEach(oid -> originalEntryIds.add(((Number) oid).longValue()));
        // 当前分录id
        DynamicObjectCollection entries = current.getDynamicObjectCollection("entries");
        Set<Long> currentEntryIds = new HashSet<>(entries.size());
        for (DynamicObject entry : entries) {
            currentEntryIds.add(entry.getLong("id"));
        }
        // 移除当前分录id获得被删除的ids
        originalEntryIds.removeAll(currentEntryIds);
        for (Long ictEntryId : ictEntryIds) {
            if (originalEntryIds.contains(ictEntryId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks fixed header fields first, then configured extension fields, then marked entries, and
     * returns at the first changed field found.
     */
    private boolean hasControlFieldChanged(ExtendedDataEntity extEntity, Set<Long> ictEntryIds) {
        // 表头控制字段、扩展字段或内部交易分录字段是否被修改
        DynamicObject current = extEntity.getDataEntity();
        Set<String> headerChanged = getChangedFields(current);
        for (String field : ICT_HEADER_FIELDS) {
            if (headerChanged.contains(field)) {
                return true;
            }
        }
        // 参数配置的扩展字段
        Set<String> extFields = getExtFieldConfig();
        for (String extField : extFields) {
            if (headerChanged.contains(extField)) {
                return true;
            }
        }
        return hasEntryFieldChanged(extEntity, ictEntryIds, ICT_ENTRY_FIELDS);
    }

    /**
     * Only entries whose id is in ictEntryIds are inspected; the others may change freely.
     */
    private boolean hasEntryFieldChanged(ExtendedDataEntity extEntity, Set<Long> ictEntryIds, List<String> fieldsToCheck) {
        DynamicObject current = extEntity.getDataEntity();
        if (!current.containsProperty("entries")) {
            return false;
        }
        DynamicObjectCollection entries = current.getDynamicObjectCollection("entries");
        for (DynamicObject entry : entries) {
            Long entryId = entry.getLong("id");
            if (!ictEntryIds.contains(entryId)) {
                continue;
            }
            Set<String> entryChanged = getChangedFields(entry);
            for (String field : fieldsToCheck) {
                if (entryChanged.contains(field)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the names of properties the entity state reports as business-changed; a null object,
     * state or property list yields an empty set.
     */
    private Set<String> getChangedFields(DynamicObject dynObj) {
        Set<String> result = new HashSet<>();
        if (dynObj == null || dynObj.getDataEntityState() == null) {
            return result;
        }
        Iterable<IDataEntityProperty> props = dynObj.getDataEntityState().getBizChangedProperties();
        if (props == null) {
            return result;
        }
        for (IDataEntityProperty prop : props) {
            result.add(prop.getName());
        }
        return result;
    }

    /**
     * Names are split on commas without trimming, so they must match property names exactly; a
     * null or empty value yields no extension fields.
     */
    private Set<String> getExtFieldConfig() {
        // 参数fi.gl.crosscheck.extfields：扩展字段(勾稽)，英文逗号分隔
        String extFields = BillParamUtil.getStringValue("83bfebc8000017ac","fi.gl.crosscheck.extfields", "");
        if (extFields == null || extFields.isEmpty()) {
            return new HashSet<>(0);
        }
        return new HashSet<>(Arrays.asList(extFields.split(",")));
    }

}
