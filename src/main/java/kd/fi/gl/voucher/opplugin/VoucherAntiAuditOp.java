/*
 * Anti-audit operation plugin for general ledger vouchers: it loads the audit fields, adds the
 * anti-audit, intercompany-record and sharding validators, and inside the transaction first
 * deletes the vouchers synchronised from the selected ones when the org turns on the syndel
 * parameter. A source voucher whose synchronised copy could not be deleted gets an error and is
 * dropped from the operation's entities, and the remaining vouchers get a change log entry. After
 * the transaction, IctRecordUtil handles the intercompany records of the vouchers that are left.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bd.util.MultiLangPunc;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.IctRecordUtil;
import kd.fi.gl.util.TipsUtils;
import kd.fi.gl.voucher.count.VoucherCountHelper;
import kd.fi.gl.voucher.validate.VoucherAntiAuditIctRecordValidator;
import kd.fi.gl.voucher.validate.VoucherAntiAuditValidator;
import kd.fi.gl.voucher.validate.VoucherShardingValidator;

/**
 * 凭证-反审核，操作插件
 */
public class VoucherAntiAuditOp extends AbstractVoucherServicePlugIn {

    /**
     * System parameter key read per org; when it is true, anti-auditing a voucher also deletes the
     * vouchers recorded as its destinations in gl_voucher_relation.
     */
    private static final String SYNDEL = "syndel";

    private static final Log logger = LogFactory.getLog(VoucherAntiAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> keys = e.getFieldKeys();
        // Audit flag, auditor and audit date are loaded so they are present on the entities that
        // the validators and the service work with.
        keys.add("ischeck");
        keys.add("auditor");
        keys.add("auditdate");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new VoucherAntiAuditValidator());
        e.getValidators().add(new VoucherAntiAuditIctRecordValidator());
        e.getValidators().add(new VoucherShardingValidator());
    }

    @Override
    protected String getVoucherAction() {
        // Action key also passed to the change log written at the end of
        // beginOperationTransaction.
        return "antiaudit";
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] entities = e.getDataEntities();
        Map<Long, String> id2billNo = new HashMap<>(entities.length);

        // Caches the syndel parameter per org, so it is read once per org rather than once per
        // voucher, and a missing parameter counts as false; for example, ten vouchers from two
        // orgs cause two lookups.
        Map<Long, Boolean> map = new HashMap<>(16);
        List<Long> ids = new ArrayList<>(entities.length);
        for (DynamicObject entity : entities) {
            Long id = entity.getLong("id");
            Long orgId = entity.getLong("org.id");
            if (!map.containsKey(orgId)) {
                Object obj = GLUtil.getSystemParam(SYNDEL, orgId);
                map.put(orgId, obj != null && (boolean) obj);
            }
            if (map.get(orgId)) {
                ids.add(id);
            }
            // Maps each source id to its bill number, which names the source voucher in the
            // sync-delete error message.
            id2billNo.put(entity.getLong("id"), entity.getString("billno"));
        }

        if (!ids.isEmpty()) {
            // Each relation row links a selected source voucher to a voucher that was created from
            // it.
            DynamicObjectCollection dyns = QueryServiceHelper.query("gl_voucher_relation",
                    "destvoucherid, srcvoucherid", new QFilter("srcvoucherid", "in", ids).toArray());
            // This map is keyed by destination voucher id with the source id as
            // the value, so delete results, which report destination ids, map straight back to
            // their source; a destination listed twice keeps one entry.
            Map<Long, Long> dest2srcMap = new HashMap<>();
            dyns.forEach(synVchDyn -> {
                dest2srcMap.put(synVchDyn.getLong("destvoucherid"), synVchDyn.getLong("srcvoucherid"));
            });
            if (!dest2srcMap.isEmpty()) {
                // Destinations are deleted through the normal delete operation, so their own
                // validators apply and some can fail without stopping the rest; only relations of
                // successfully deleted destinations are removed, so failed ones stay linked.
                OperationResult result = OperationServiceHelper.executeOperate("delete", "gl_voucher",
                        dest2srcMap.keySet().toArray(new Long[0]), OperateOption.create());
                //删除关联关系
                DeleteServiceHelper.delete("gl_voucher_relation",
                        new QFilter("destvoucherid", "in", result.getSuccessPkIds()).toArray());

                //错误信息处理
                Set<Long> failedSrcVchSet = new HashSet<>();
                // Each delete error or validation message is rewrapped as an error on the source
                // voucher: the destination pk is mapped to its source id and the source bill
                // number, and the original message is appended.
                result.getAllErrorOrValidateInfo().stream().map(operateInfo -> {
                    Long errorPK = dest2srcMap.get(operateInfo.getPkValue());
                    String errorBillNo = id2billNo.get(errorPK);
                    OperateErrorInfo synDelError = new OperateErrorInfo("ERROR_VCH_SYN_DEL", ErrorLevel.Error, errorPK);
                    synDelError.setPkValue(errorPK);
                    String failedMsg = ResManager.loadKDString("%1$s：同步删除协同凭证失败，%2$s。", "VoucherAntiAuditOp_0", "fi-gl-opplugin", errorBillNo, operateInfo.getMessage());
                    synDelError.setMessage(TipsUtils.safeSuffix(failedMsg, MultiLangPunc.fullStop()));
                    return synDelError;
                }).forEach(error -> {
                    getOperationResult().addErrorInfo(error);
                    // The source id recorded here is what the filter below matches on.
                    failedSrcVchSet.add((Long) error.getPkValue());
                });

                // Sources whose copy was not deleted are removed from the entity array, so the
                // change log and later steps exclude them; for example, with sources 1, 2 and 3
                // and the copy of 2 failing, only 1 and 3 remain.
                if (!failedSrcVchSet.isEmpty()) {
                    // 剔除协同凭证删除失败的源凭证
                    e.setDataEntities(
                            Arrays.stream(e.getDataEntities())
                                    .filter(srcVchEntity -> !failedSrcVchSet.contains(srcVchEntity.getPkValue())
                                    ).toArray(DynamicObject[]::new));
                }
            }
        }
        // Runs after the filtering, so only sources still in the operation are logged.
        VoucherCountHelper.createChangeLog(e.getDataEntities(), this.getVoucherAction(), true);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        // Receives the entity list, which beginOperationTransaction may have shortened.
        IctRecordUtil.handleAntiAuditIctRecord(e.getDataEntities());
    }
}
