/*
 * Generates reversal vouchers for the selected general-ledger vouchers inside the operation
 * transaction. The platform first calls onPreparePropertys to load every field the copy reads and
 * onAddValidators to register checks. Then beginOperationTransaction builds one new voucher per
 * source through createVoucher, saves them in one save operation, and records source-to-reversal
 * relations for those that saved. createVoucher needs bookedDateConfig loaded first and reads
 * per-thread caches of current periods and per-entry remaining balances. Entry descriptions come
 * from an extension plugin, with DefaultDescPlugin as the fallback. getWriteOffType drives the
 * validator, the header's againsttype code and how entry amounts are filled.
 */
package kd.fi.gl.voucher.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.util.CashflowLocalSetUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.BatchReplacerFactory;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.service.voucher.option.helper.VoucherArgConfigServiceHelper;
import kd.fi.gl.business.service.voucher.option.key.ArgKey;
import kd.fi.gl.business.service.voucher.writeoff.WriteOffOptionService;
import kd.fi.gl.business.service.voucher.writeoff.WriteOffService;
import kd.fi.gl.business.vo.voucher.AmountField;
import kd.fi.gl.business.vo.voucher.BookedDate;
import kd.fi.gl.business.vo.voucher.wrap.DynamicEntryWrap;
import kd.fi.gl.cache.ThreadCacheKey;
import kd.fi.gl.common.WriteOffBalance;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.enums.WriteOffTypeEnum;
import kd.fi.gl.formplugin.voucher.VoucherEditArgHelper;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.DateUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.MulTenantUtil;
import kd.fi.gl.util.replace.CashFlowItemBatchReplacer;
import kd.fi.gl.voucher.validate.VoucherAgainstValidator;
import kd.fi.gl.voucher.validate.VoucherMulTenantValidator;
import kd.fi.gl.voucher.validate.VoucherShardingValidator;
import kd.fi.gl.voucher.vo.VoucherEntryPK;
import kd.fi.gl.voucher.writeoff.WriteOffBalanceMap;
import kd.sdk.fi.gl.extpoint.voucher.IDescriptionBuilder;
import kd.sdk.fi.gl.extpoint.voucher.IVoucherReversalDescPlugin;

/**
 * kd.fi.gl.voucher.opplugin <br>
 * Class: VoucherAgainstOp <br>
 * Description:（冲销操作：正向冲销，反向冲销）
 */
public class VoucherAgainstOp extends AbstractOperationServicePlugIn {
    /**
     * Chosen booked date, business date and period per source voucher id, loaded from the
     * operation option at the start of beginOperationTransaction; a missing key makes
     * createVoucher derive dates from the book's current period instead.
     */
    private Map<Long, BookedDate> bookedDateConfig;
    private DynamicObject glAppData;
    private static final Log logger = LogFactory.getLog("VoucherAgainstOp");

    /**
     * Read once per plugin instance; when true, each reversal entry gets an entry business date,
     * falling back to the new voucher's bizdate.
     */
    private final boolean entryBizDateEnabled = ((IVoucherBizDateService)GLServiceFactory.getService(IVoucherBizDateService.class)).isEntryBizDateEnabled();

    /**
     * An extension registered for IVoucherReversalDescPlugin replaces DefaultDescPlugin when
     * present; createVoucher takes the first result of the call.
     */
    private final PluginProxy<IVoucherReversalDescPlugin> pluginProxy =
            PluginProxy.create(DefaultDescPlugin.getInstance(), IVoucherReversalDescPlugin.class, IVoucherReversalDescPlugin.class.getName());

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every header and entry field that createVoucher copies must be listed here, or the
        // source voucher will not carry it when the copy reads it.
        List<String> keys = e.getFieldKeys();
        keys.add("ispost");
        keys.add("period");
        keys.add("book");
        keys.add("booktype");
        keys.add("description");
        keys.add("vouchertype");
        keys.add("bookeddate");
        keys.add("bizdate");
        keys.add("sourcetype");
        keys.add("vdescription");
        keys.add("creator");
        keys.add("mainstatus");
        keys.add("suppstatus");
        keys.add("debitlocamount");
        keys.add("creditlocamount");
        keys.add("ischeck");
        keys.add("sourcebill");
        keys.add("localcur");
        keys.add("bookeddate");
        keys.add("bizdate");
        keys.add("voucherbatch");
        keys.add("attachment");
        keys.add("sourcesys");
        keys.add("sourcebilltype");

        keys.add("entries.localrate");
        keys.add("entries.seq");
        keys.add("entries.edescription");
        keys.add("entries.account");
        keys.add("entries.account.dc");
        keys.add("entries.account.iscash");
        keys.add("entries.account.isbank");
        keys.add("entries.account.iscashequivalent");
        keys.add("entries.account.pltype");
        keys.add("entries.currency");
        keys.add("entries.measureunit");
        keys.add("entries.oriamount");
        keys.add("entries.creditori");
        keys.add("entries.creditlocal");
        keys.add("entries.debitori");
        keys.add("entries.debitlocal");
        keys.add("entries.expiredate");
        keys.add("entries.businessnum");
        keys.add("entries.quantity");
        keys.add("entries.assgrp");
        keys.add("entries.entrydc");
        keys.add("entries.price");

        keys.add("entries.maincfitem");
        keys.add("entries.maincfassgrp");
        keys.add("entries.maincfamount");
        keys.add("entries.suppcfitem");
        keys.add("entries.suppcfamount");

        keys.add("entries.maincfcurrency");
        keys.add("entries.maincforiamount");
        keys.add("entries.suppcforiamount");

        keys.add("comassist1");
        keys.add("comassist2");
        keys.add("entries.descflexes");
        keys.add("entries.descassgrp");
        
        keys.add("entries.ebizdate");
        keys.add("sourcetenant");

        // Each enabled multi-local amount set adds its exchange rate, debit, credit and currency
        // fields, matching the localAmountFields loops in createVoucher.
        AmountField[] amountFields = MulLocalConfig.getEnabledAmountFields();
        for (AmountField amountField : amountFields) {
            e.getFieldKeys().add(amountField.getExRateField());
            e.getFieldKeys().add(amountField.getDebitField());
            e.getFieldKeys().add(amountField.getCreditField());
            e.getFieldKeys().add(amountField.getCurrencyField().getField());
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The multi-tenant check is only registered when multi-tenancy is switched on.
        if (MulTenantUtil.isOpenMulTenant()) {
            e.getValidators().add(new VoucherMulTenantValidator());
        }
        // The validator gets the same write-off type used to build the reversal, so subclasses
        // that override getWriteOffType are validated consistently.
        e.getValidators().add(new VoucherAgainstValidator(this.getWriteOffType()));
        e.getValidators().add(new VoucherShardingValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Must be set before the loop, because createVoucher reads it for every voucher.
        bookedDateConfig = WriteOffOptionService.getBookedDate(getOption());
        List<DynamicObject> succ = new ArrayList<>();
        Map<Object, DynamicObject> curPeriodDynMap = (Map<Object, DynamicObject>) ThreadCache.get(ThreadCacheKey.buildVchAgainstPeriodKey());
        // Both cached maps are read without null checks, and every source id needs an entry in the
        // balance map, since createVoucher streams over its values.
        Map<Long, WriteOffBalanceMap> sourceVoucherBalances =
                (Map<Long, WriteOffBalanceMap>) ThreadCache.get(ThreadCacheKey.buildVchAginstSourceBalKey());
        List<DynamicObject> againstVou = new ArrayList<>(dataEntities.length);
        // Holds both the source vouchers and the new reversals by id, so a reversal's sourcebill
        // can be traced back to its source voucher after saving.
        Map<Long, DynamicObject> tempMap = new HashMap<>(dataEntities.length * 2);
        for (DynamicObject vou : dataEntities) {
            Long id = vou.getLong("id");
            long orgId = vou.getLong("org.id");
            long bookTypeId = vou.getLong("booktype.id");
            AmountField[] localAmountFields = MulLocalConfig.getEnabledLocalAmountFields(orgId, bookTypeId);
            WriteOffBalanceMap writeOffBalanceMap = sourceVoucherBalances.get(id);
            // Local amount fields are resolved per voucher because the enabled set depends on the
            // organisation and book type.
            DynamicObject temp = createVoucher(vou, writeOffBalanceMap, curPeriodDynMap, localAmountFields);
            againstVou.add(temp);
            tempMap.put(vou.getLong("id"), vou);
            tempMap.put(temp.getLong("id"), temp);
        }

        if (!againstVou.isEmpty()) {
            OperateOption op = OperateOption.create();
            op.setVariableValue("edit_action", "true");
            // Fills in referenced objects for fields that createVoucher set only as ids before the
            // batch is saved.
            BusinessDataServiceHelper.loadRefence(againstVou.toArray(), againstVou.get(0).getDataEntityType());
            OperationResult result =
                    SaveServiceHelper.saveOperate("gl_voucher", againstVou.toArray(new DynamicObject[0]), op);

            List<DynamicObject> tempList = new ArrayList<>(againstVou.size());
            // On partial failure, each reversal is split by whether its id is among the saved
            // primary keys.
            if (!result.isSuccess()) {
                List<Object> succIds = result.getSuccessPkIds();
                Map<Long, String> errInfo = getErrorResult(result);
                for (DynamicObject v : againstVou) {
                    Long id = v.getLong("id");
                    if (!succIds.contains(id)) {
                        // The error is attached to the source voucher's key rather than the
                        // unsaved reversal's, so the failure shows against the voucher the user
                        // picked.
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo("errorcode_001", ErrorLevel.Error,
                                tempMap.get(v.getLong("sourcebill")).getPkValue());
                        operateErrorInfo.setMessage(errInfo.get(id));
                        getOperationResult().addErrorInfo(operateErrorInfo);
                    } else {
                        tempList.add(v);
                        succ.add(tempMap.get(v.getLong("sourcebill")));
                    }
                }
                // Only sources whose reversal saved stay in the operation; relations are written
                // only for the saved reversals.
                e.setDataEntities(succ.toArray(new DynamicObject[0]));
                saveReversRelation(tempList);
            } else {
                // Full success: every built reversal gets its relation row and the data entities
                // are left as they are.
                saveReversRelation(againstVou);
            }

        }
    }

    /**
     * 获取冲销业务类型
     */
    protected WriteOffTypeEnum getWriteOffType() {
        // Red reversal by default; subclasses override this to change validation, the header code
        // and the entry amount setter together.
        return WriteOffTypeEnum.RED;
    }

    /**
     * Maps each failed primary key to its message; when one key has several errors, the last one
     * read wins.
     */
    private Map<Long, String> getErrorResult(OperationResult result) {
        Map<Long, String> map = new HashMap<>(16);
        List<ValidateResult> vR = result.getValidateResult().getValidateErrors();
        for (ValidateResult validateResult : vR) {
            List<OperateErrorInfo> infos = validateResult.getAllErrorInfo();
            for (OperateErrorInfo info : infos) {
                map.put(Long.valueOf(info.getPkValue().toString()), info.getMessage());
                if (DebugTrace.enable()) {
                    logger.info("save fail: pkValue: " + info.getPkValue() + ",errorInfo:" + info.getMessage() + "---");
                }
            }
        }
        return map;
    }

    /**
     * 保存会计冲销关联关系
     *
     * @param datas
     */
    private void saveReversRelation(List<DynamicObject> datas) {
        // Records the link between each reversal and its source voucher; called only with
        // reversals that were saved.
        WriteOffService.insertRelations(datas);
    }

    /**
     * 冲销生成主逻辑
     * 
     * @param voucher
     */
    private DynamicObject createVoucher(DynamicObject voucher, WriteOffBalanceMap writeOffBalanceMap,
            Map<Object, DynamicObject> curPeriodDynMap, AmountField[] localAmountFields) {
        // Partial when any source entry has no remaining balance; such entries are skipped below,
        // so the reversal needs the extra entry property registered later.
        boolean partialOffset = writeOffBalanceMap.values().stream().anyMatch(x -> !x.hasRemaining());
        DynamicObject vou = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        if (partialOffset) {
            try {
                // Clones the type so that registering writeoffsourceentryid below changes only
                // this voucher's type, not the shared gl_voucher metadata.
                DynamicObjectType clone = (DynamicObjectType)vou.getDynamicObjectType().clone();
                vou = new DynamicObject(clone);
            } catch (CloneNotSupportedException e) {
                throw new KDBizException(e, new ErrorCode("fi.gl.voucher.write_off_error", "Write off error: %s. "),
                        e.getMessage());
            }
        }

        // Built once per voucher and reused for every entry's description.
        IDescriptionBuilder descriptionBuilder =
                pluginProxy.callReplaceIfPresent(p -> p.getDescriptionBuilder(voucher)).get(0);
        vou.set("id", DB.genLongId("t_gl_voucher"));
        vou.set("book", voucher.getDynamicObject("book"));
        vou.set("org", voucher.getDynamicObject("org"));
        vou.set("description", voucher.getString("description"));
        vou.set("vouchertype", voucher.getDynamicObject("vouchertype"));
        // New reversals start in status A, are flagged as reversals, and carry the write-off type
        // code.
        vou.set("billstatus", "A");
        vou.set("isreverse", true);
        vou.set("againsttype", getWriteOffType().getCode());

        // Explicit dates from the option take priority. In this branch the creator is copied from
        // the source; otherwise it is the current user.
        BookedDate bookedDate = bookedDateConfig.get(voucher.getLong("id"));
        if (bookedDate != null) {
            vou.set("bizdate", bookedDate.getBizDate());
            vou.set("bookeddate", bookedDate.getBookedDate());
            vou.set("period_id", bookedDate.getPeriodId());
            vou.set("creator", voucher.getDynamicObject("creator"));

        } else {
            DynamicObject curperiod = voucher.getDynamicObject("book").getDynamicObject("curperiod");
            long curPeriodId = curperiod.getLong("id");
            // Swaps in the cached current-period object by id, which supplies periodtype and
            // enddate below.
            curperiod = curPeriodDynMap.get(curPeriodId);
            final long sourcePeriodId = voucher.getLong("period_id");
            // A source in or before the current period is booked into an open period; a source in
            // a later period keeps its own booked date and period.
            if (sourcePeriodId <= curPeriodId) {
                boolean isUseSysTime = (Boolean)VoucherArgConfigServiceHelper.getArgValue(voucher.getLong("org.id"),
                        ContextUtil.getUserId(), ArgKey.isusesystime);
                Date bookDate;
                long periodId;
                // System-time option: booked at the start of today, with the period found by date
                // within the current period's period type.
                if (isUseSysTime) {
                    bookDate = DateUtil.makeDateOnDayStrart(new Date());
                    DynamicObject periodByDate = PeriodUtil.getPeriodByDate(bookDate,
                            curperiod.getDynamicObject("periodtype").getLong("id"));
                    periodId = periodByDate.getLong("id");
                } else {
                    periodId = curPeriodId;
                    // Same period keeps the source's booked date. An earlier period moves to the
                    // current period's end date; for example, a source in a closed month is
                    // reversed on the last day of the current month.
                    bookDate = sourcePeriodId == curPeriodId ? voucher.getDate("bookeddate")
                            : curperiod.getDate("enddate");
                }
                vou.set("bookeddate", bookDate);
                vou.set(GLField.id_("period"), periodId);
                // Resolves the period object from period_id just set, since only its id was
                // written.
                BusinessDataReader.loadRefence(new DynamicObject[] {vou}, vou.getDataEntityType());
            } else {
                vou.set("bookeddate", voucher.getDate("bookeddate"));
                DynamicObject period = voucher.getDynamicObject("period");
                vou.set("period", period);
                vou.set(GLField.id_("period"), period.getLong("id"));
            }

            vou.set("bizdate", voucher.getDate("bizdate"));
            // Only the id is set here; the reference is resolved before saving in
            // beginOperationTransaction.
            vou.set("creator_id", RequestContext.get().getCurrUserId());
        }

        vou.set("booktype", voucher.getDynamicObject("booktype"));

        vou.set("mainstatus", voucher.getString("mainstatus"));
        vou.set("suppstatus", voucher.getString("suppstatus"));
        vou.set("sourcebill", voucher.getLong("id"));
        // The handtype option defaults to true, so a reversal counts as manual unless the caller
        // sets it to anything else.
        String handtype = getOption().getVariableValue("handtype", Boolean.TRUE.toString());
        if (Boolean.TRUE.toString().equals(handtype)) {// 手工冲销时，
            // A manual reversal keeps source type e when the source has it and otherwise uses 0,
            // and names the general ledger as its source system and gl_voucher as its source bill
            // type.
            if ("e".equals(voucher.get("sourcetype"))) {
                vou.set("sourcetype", "e");
            } else {
                vou.set("sourcetype", "0");
            }
            vou.set("sourcesys", getGlAppData());
            vou.set("sourcebilltype_id", "gl_voucher");
        } else {
            // A non-manual reversal inherits the source voucher's type, system and bill type
            // unchanged.
            vou.set("sourcetype", voucher.get("sourcetype"));
            vou.set("sourcesys", voucher.get("sourcesys"));
            vou.set("sourcebilltype", voucher.get("sourcebilltype"));
        }

        vou.set("createtime", new Date());
        // Copies the header currency id for each enabled local amount set, so the reversal uses
        // the same local currencies as the source.
        for (AmountField amountField : localAmountFields) {
            String currencyIdProp = amountField.getCurrencyField().getField() + "_id";
            vou.set(currencyIdProp, voucher.getLong(currencyIdProp));
        }
        // 保存分录
        int seq = 1;
        DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
        DynamicObjectCollection writeOffEntries = vou.getDynamicObjectCollection("entries");
        // Cleared so that only rows added in the loop below are saved.
        writeOffEntries.clear();
        CashflowLocalSetUtil.isLocalSetThread(voucher.getLong("org.id"), voucher.getDate("bookeddate"));
        DynamicProperty sourceEntryProp = null;
        if (partialOffset) {
            // A property that exists only in memory: it carries each new entry's source entry id
            // and is never written to the database.
            sourceEntryProp = writeOffEntries.getDynamicObjectType()
                    .registerProperty("writeoffsourceentryid", Long.class, 0L, false);
            sourceEntryProp.setDbIgnore(true);// 状态字段，不需要持久化
        }

        // Ids are allocated for every source entry, while seq advances only for kept rows. With
        // three entries where the second is fully offset, the new rows get entryIds[0] and
        // entryIds[1], and entryIds[2] is left unused.
        long[] entryIds = DB.genLongIds("t_gl_voucherentry", entries.size());
        CashFlowItemBatchReplacer<DynamicEntryWrap> cashFlowItemBatchReplacer =
                BatchReplacerFactory.createCombinedBatchReplacer(vou.getLong("org.id"),
                        vou.getLong(GLField.id_("period")), false, "maincfassgrp");
        // All reversal entries share one cash-flow replacer built for the new voucher's
        // organisation and period; finish runs after the loop.
        for (DynamicObject entry : entries) {
            VoucherEntryPK sourceEntryPK = new VoucherEntryPK(entry);

            // A source entry with no remaining balance gets no reversal row.
            WriteOffBalance rowBal = writeOffBalanceMap.get(sourceEntryPK);
            if (!rowBal.hasRemaining()) {
                continue;
            }

            DynamicObject newEntry = writeOffEntries.addNew();
            newEntry.set("id", entryIds[seq - 1]);
            newEntry.set("seq", seq);
            if (sourceEntryProp != null) {
                sourceEntryProp.setValue(newEntry, sourceEntryPK.getEntryId());
            }

            // Every entry's description comes from the builder, for example the period, voucher
            // type and bill number prefix followed by the source text.
            newEntry.set("edescription", descriptionBuilder.build(entry));
            newEntry.set("account", entry.getDynamicObject("account"));// 会计科目
            if (entryBizDateEnabled) {
                // An empty entry business date falls back to the new voucher's business date.
                Date entryBizDate = entry.getDate("ebizdate");
                if (entryBizDate == null) {
                    entryBizDate = vou.getDate("bizdate");
                }
                newEntry.set("ebizdate", entryBizDate);
            }
            // The expiry date is recomputed by the configured option for the new voucher, and only
            // when the source entry has one.
            if (entry.getDate("expiredate") != null) {
                newEntry.set("expiredate",
                        VoucherEditArgHelper.getExpireDateOption(vou).getDateGetter().apply(vou, entry));
            }
            newEntry.set("assgrp", entry.get("assgrp"));
            newEntry.set("currency", entry.getDynamicObject("currency"));// 原币币别
            newEntry.set("localrate", entry.get("localrate"));// 折本汇率
            newEntry.set("measureunit", entry.getDynamicObject("measureunit"));// 计量单位
            newEntry.set("price", entry.getBigDecimal("price"));
            newEntry.set("businessnum", entry.getString("businessnum"));// 业务编号
            newEntry.set("descflexes", entry.get("descflexes"));
            newEntry.set("descassgrp", entry.get("descassgrp"));
            for (AmountField amountField : localAmountFields) {
                newEntry.set(amountField.getExRateField(), entry.getBigDecimal(amountField.getExRateField()));
            }

            // Debit, credit and original amounts come from the remaining row balance and are
            // filled in by the write-off type's setter, for every enabled local amount set.
            getWriteOffType().getEntryAmountSetter().setValue(rowBal, localAmountFields, newEntry);
            DynamicObject mainCfItem = entry.getDynamicObject("maincfitem");
            // Main and supplementary cash-flow amounts, local and original, are negated so the
            // reversal offsets the source's cash-flow figures.
            if (mainCfItem != null) {
                BigDecimal mainCfAmount = entry.getBigDecimal("maincfamount");
                newEntry.set("maincfitem", mainCfItem);
                newEntry.set("maincfamount", mainCfAmount.negate());// 金额取反
                newEntry.set("maincfassgrp", entry.getLong("maincfassgrp.id"));

                BigDecimal oriMainCfAmount = entry.getBigDecimal("maincforiamount");
                newEntry.set("maincforiamount", oriMainCfAmount.negate());// 金额取反
            }
            DynamicObject suppCfItem = entry.getDynamicObject("suppcfitem");
            if (suppCfItem != null) {
                BigDecimal suppCfAmount = entry.getBigDecimal("suppcfamount");
                newEntry.set("suppcfitem", suppCfItem);
                newEntry.set("suppcfamount", suppCfAmount.negate());// 金额取反

                BigDecimal oriSuppCfAmount = entry.getBigDecimal("suppcforiamount");
                newEntry.set("suppcforiamount", oriSuppCfAmount.negate());// 金额取反
            }
            // The cash-flow currency is copied only when the entry carries a main or supplementary
            // cash-flow item.
            if (mainCfItem != null || suppCfItem != null) {
                newEntry.set("maincfcurrency", entry.getDynamicObject("maincfcurrency"));
            }
            // Queues the new entry for cash-flow item replacement, which runs in a batch when
            // finish is called.
            cashFlowItemBatchReplacer.addReplace(new DynamicEntryWrap(newEntry));

            // Copies comassist1, comassist2 and so on, stopping at the first index whose id field
            // does not exist on the entry type.
            int index = 0;
            while (true) {
                DynamicProperty propertyBuf;
                if ((propertyBuf = entry.getDynamicObjectType()
                        .getProperty(GLField.id_(CommonAssistUtil.getComassistField(++index)))) == null) {
                    break;
                }
                newEntry.set(propertyBuf.getName(), propertyBuf.getValueFast(entry));
            }
            seq++;
        }
        cashFlowItemBatchReplacer.finish();
        return vou;
    }

    /**
     * Loaded once per plugin instance and reused for every manual reversal in the batch.
     */
    private DynamicObject getGlAppData() {
        if (glAppData == null) {
            // 凭证
            MainEntityType billEntityType = this.billEntityType;
            // The record is read as the base data type of the voucher's sourcesys property, so it
            // matches that field.
            BasedataProp sourcesysProp = (BasedataProp)billEntityType.findProperty("sourcesys");
            glAppData = BusinessDataServiceHelper.loadSingleFromCache("83bfebc8000017ac",
                    ((DynamicObjectType)sourcesysProp.getComplexType()));
        }
        return glAppData;
    }

    /**
     * Builds entry descriptions as the prefix plus "-" plus the source description, or the prefix
     * alone when the source is blank, cut to length when length is positive.
     */
    static class DefaultBuilder implements IDescriptionBuilder {
        private final String prefix;
        private final int length;

        DefaultBuilder(String prefix, int length) {
            this.prefix = prefix;
            this.length = length;
        }

        @Override
        public String build(DynamicObject entry) {
            String desc = entry.getString("edescription");
            if (StringUtils.isNotBlank(desc)) {
                desc = prefix + "-" + desc;
            } else {
                desc = prefix;
            }
            // With prefix "R", description "abc" and length 4, "R-abc" has 5 characters and is cut
            // to "R-ab"; length 0 or less leaves it whole.
            if (length > 0 && desc.length() > length) {
                return desc.substring(0, length);
            }
            return desc;
        }
    }

    static class DefaultDescPlugin implements IVoucherReversalDescPlugin {
        /**
         * A single shared instance serves as the default target of the plugin proxy.
         */
        private final static DefaultDescPlugin INSTANCE = new DefaultDescPlugin();

        public static DefaultDescPlugin getInstance() {
            return INSTANCE;
        }

        @Override
        public IDescriptionBuilder getDescriptionBuilder(DynamicObject voucher) {
            // The prefix joins a localized reversal word, the period name, the voucher type name,
            // the bill number and a localized suffix. The limit is the edescription field's
            // maximum length, so built descriptions fit the column.
            return new DefaultBuilder(String.format("%1$s %2$s %3$s %4$s %5$s",
                    ResManager.loadKDString("冲销", "VoucherAgainstValidator_5", GLApp.instance.oppluginModule()),
                    voucher.getLocaleString("period.name").getLocaleValue(),
                    voucher.getLocaleString("vouchertype.name").getLocaleValue(), voucher.getString("billno"),
                    ResManager.loadKDString("号凭证", "VoucherAgainstValidator_6", GLApp.instance.oppluginModule())),
                    ((TextAreaProp)EntityMetadataCache.getDataEntityType("gl_voucher").getAllFields()
                            .get("edescription")).getMaxLenth());
        }
    }
}
