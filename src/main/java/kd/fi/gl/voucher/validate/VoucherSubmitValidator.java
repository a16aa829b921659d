/*
 * The submit check of vouchers: a pipeline of steps run on each voucher that no earlier validator
 * failed. The bill steps (BillContextInitializer first, which prepares the voucher's state, then
 * PeriodValidator) stop the voucher at the first error. Each entry then runs the entry steps
 * (AccountInitValidator first; its failure stops that entry); an entry that passed them runs the
 * multi-local steps (MulLocalAmountValidator) once for each extra local currency of the voucher's
 * book, and is then counted by direction and summed (VoucherValidateUtil.sumEntry). A voucher whose
 * entries passed must balance, debit against credit in local currency under each sum key, and
 * passes the summary steps (entry count,
 * cash-flow summary, voucher-type control); its header totals, description and cash-flow statuses
 * are then set (VoucherValidateUtil.setSummary). All of a voucher's errors make one message.
 */
package kd.fi.gl.voucher.validate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Triple;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.OrgBookTypeUtil;
import kd.fi.gl.util.VoucherEntriesSummary;
import kd.fi.gl.validate.bigdata.ExtDataEntityWrapper;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.mc.validator.entry.AbstractMulLocalEntryValidator;
import kd.fi.gl.voucher.mc.validator.entry.MulLocalAmountValidator;
import kd.fi.gl.voucher.validate.bill.BillContextInitializer;
import kd.fi.gl.voucher.validate.bill.IVoucherValidator;
import kd.fi.gl.voucher.validate.bill.PeriodValidator;
import kd.fi.gl.voucher.validate.entry.AccountInitValidator;
import kd.fi.gl.voucher.validate.entry.CashFlowSummaryValidator;
import kd.fi.gl.voucher.validate.entry.CashFlowValidator;
import kd.fi.gl.voucher.validate.entry.EntryCountValidator;
import kd.fi.gl.voucher.validate.entry.IVchEntriesSummaryValidator;
import kd.fi.gl.voucher.validate.entry.IVchEntryValidator;
import kd.fi.gl.voucher.validate.entry.VoucherTypeControlValidator;
import kd.fi.gl.voucher.validate.entry.amountKey.ISumKey;
import kd.fi.gl.wrap.EntryWrapper;

/**
 * Runs the submit check over the batch and turns each voucher's collected errors into one
 * Error-level message on that voucher. validate skips vouchers that earlier validators already
 * failed, builds one VoucherContext for the whole batch, and loads the enabled multi-local
 * configurations once per org and book type. validateVoucher then runs the static step lists in a
 * fixed order on the VchExtDataEntityWrapper. checkBalance turns the first unbalanced sum key into
 * a message. The wrap methods supply the voucher-specific wrappers that these casts rely on.
 */
public class VoucherSubmitValidator extends BaseVoucherValidator {
    /**
     * The lists are static, so one instance of each step serves every voucher and every run;
     * per-voucher data reaches a step only through the wrapper and VoucherContext passed to it.
     */
    private static final List<IVoucherValidator> BILL_VALIDATORS =
            Arrays.asList(new BillContextInitializer(), new PeriodValidator());
    private static final List<IVchEntryValidator> ENTRY_VALIDATORS =
            Arrays.asList(new AccountInitValidator(), new CashFlowValidator());
    /**
     * These run only after the voucher balances, and each one only when its isEnable says so.
     */
    private static final List<IVchEntriesSummaryValidator> SUMMARY_VALIDATORS =
            Arrays.asList(new EntryCountValidator(), new CashFlowSummaryValidator(), new VoucherTypeControlValidator());
    /**
     * Runs once for each enabled multi-local configuration of the voucher's book, so a book with
     * none skips it.
     */
    private static final List<AbstractMulLocalEntryValidator> MUL_LOCAL_ENTRY_VALIDATORS =
            Arrays.asList(new MulLocalAmountValidator());

    @Override
    public void validate() {
        init();
        // Indexes of vouchers that earlier validators already failed; skipping them avoids a
        // second message and leaves their summary fields unset.
        Set<Integer> failed = getValidateContext().getValidateResults().getErrorDataIndexs();
        VoucherContext context = buildContext();
        // Keyed by the org and book type group key, so three vouchers of the same org and book
        // type trigger only one call to getEnabledConfigs.
        Map<String, List<MulLocalConfig>> mulLocalConfigs = new HashMap<>(2);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (failed.contains(dataEntity.getDataEntityIndex())) {
                continue;
            }
            // The cast holds because wrapDataEntity below always returns a
            // VchExtDataEntityWrapper.
            VchExtDataEntityWrapper vch = (VchExtDataEntityWrapper) wrapDataEntity(dataEntity);
            List<MulLocalConfig> configs = mulLocalConfigs.computeIfAbsent(
                    OrgBookTypeUtil.createGroupKey(vch.getOrgId(), vch.getBookTypeId()),
                    key -> MulLocalConfig.getEnabledConfigs(vch.getOrgId(), vch.getBookTypeId()));
            validateVoucher(vch, context, configs);
            if (vch.getMsgBuilder().getErrorMsg().length() > 0) {
                addMessage(dataEntity, vch.getMsgBuilder().getErrorMsg().toString(), ErrorLevel.Error);
            }
        }
    }

    private void validateVoucher(VchExtDataEntityWrapper vch, VoucherContext context, List<MulLocalConfig> mulLocalConfigs) {
        VoucherValidateMsgBuilder msg = vch.getMsgBuilder();
        for (IVoucherValidator validator : BILL_VALIDATORS) {
            ValidateResult result = validator.validate(vch, context);
            if (!result.isSuccess()) {
                msg.appendErrorMsg(result.getErrorMsg());
                // A failed bill step ends the voucher here, so no entry of it is checked.
                return;
            }
        }
        for (DynamicObject entryDyn : vch.getDyn().getDynamicObjectCollection("entries")) {
            // The cast holds because wrapEntryDyn returns a VchEntryWrapper.
            VchEntryWrapper entry = (VchEntryWrapper) wrapEntryDyn(entryDyn);
            boolean passed = true;
            for (IVchEntryValidator validator : ENTRY_VALIDATORS) {
                ValidateResult result = validator.validate(vch, entry, context);
                if (!result.isSuccess()) {
                    passed = false;
                    msg.appendErrorMsg(entryErrorMsg(entry, result));
                    // Every failing step adds its message; cancelValidate decides whether the
                    // remaining entry steps still run for this entry.
                    if (validator.cancelValidate(result)) {
                        break;
                    }
                }
            }
            if (!passed) {
                continue;
            }
            // No early stop here: every configuration and validator runs, so one entry can collect
            // several multi-local errors.
            for (MulLocalConfig config : mulLocalConfigs) {
                for (AbstractMulLocalEntryValidator validator : MUL_LOCAL_ENTRY_VALIDATORS) {
                    ValidateResult result = validator.validate(vch, entry, context, config);
                    if (!result.isSuccess()) {
                        passed = false;
                        msg.appendErrorMsg(entryErrorMsg(entry, result));
                    }
                }
            }
            if (!passed) {
                continue;
            }
            // Only entries that passed every step are counted and added to the debit and credit
            // totals.
            countEntry(vch, entry);
            VoucherValidateUtil.sumEntry(vch, entry);
        }
        // Any entry error ends the voucher before the balance check, because the totals leave out
        // the failed entries and would show an imbalance that is not really there.
        if (msg.getErrorMsg().length() > 0) {
            return;
        }
        String unbalanced = checkBalance(vch, context);
        if (unbalanced != null) {
            msg.appendErrorMsg(unbalanced);
            return;
        }
        // The first enabled summary step that fails ends the voucher, and the later summary steps
        // do not run.
        for (IVchEntriesSummaryValidator validator : SUMMARY_VALIDATORS) {
            if (validator.isEnable(vch, context)) {
                ValidateResult result = validator.validate(vch, context);
                if (!result.isSuccess()) {
                    msg.appendErrorMsg(result.getErrorMsg());
                    return;
                }
            }
        }
        // Reached only when the voucher has no error at all, so header totals, description and
        // cash-flow statuses are written only for vouchers that pass.
        VoucherValidateUtil.setSummary(vch);
    }

    private String entryErrorMsg(VchEntryWrapper entry, ValidateResult result) {
        // An entry without an account, for example one that failed AccountInitValidator, is
        // reported with a null account number.
        return getMsgFormtter().createEntryErrorMsg(entry.getSeq(),
                entry.getAccount() == null ? null : entry.getAccount().getNumber(), result.getErrorMsg());
    }

    /** Counts the entry and records its account number on its side (entrydc "1" debit, else credit). */
    private static void countEntry(VchExtDataEntityWrapper vch, VchEntryWrapper entry) {
        vch.setEntryCount(vch.getEntryCount() + 1);
        // Any entrydc other than "1", null included, is counted as credit; slot 0 of the array
        // holds debits and slot 1 holds credits.
        if ("1".equals(entry.getEntryDC())) {
            vch.getEntryCountWithDc()[0]++;
            vch.getDebitAccNumSet().add(entry.getAccount().getNumber());
        } else {
            vch.getEntryCountWithDc()[1]++;
            vch.getCreditAccNumSet().add(entry.getAccount().getNumber());
        }
    }

    /** The message for the first sum key whose local debit and credit totals differ, or null. */
    private static String checkBalance(VchExtDataEntityWrapper vch, VoucherContext context) {
        VoucherEntriesSummary summary = vch.getVoucherEntriesSummary();
        Optional<Triple<Object, BigDecimal, BigDecimal>> difference =
                summary.getDebitLocTotal().differenceWith(summary.getCreditLocTotal(), true);
        if (!difference.isPresent()) {
            return null;
        }
        Triple<Object, BigDecimal, BigDecimal> triple = difference.get();
        int precision = vch.getVchDynWrapper().getLocCurAmtPrecision();
        StringBuilder description = new StringBuilder();
        // The left of the triple is either a list of sum keys or a single key; each key's
        // description is appended in order to name where the imbalance lies.
        for (Object key : triple.getLeft() instanceof List ? (List<?>) triple.getLeft() : Arrays.asList(triple.getLeft())) {
            description.append(((ISumKey) key).getDescription(vch, context));
        }
        // Totals are rounded HALF_UP to the local currency's precision, so with precision 2 a
        // total of 100.005 shows as 100.01, and with no local currency (precision 0) it shows as
        // 100.
        return String.format(ResManager.loadKDString("借贷不平衡%1$s：借方本位币合计%2$s，贷方本位币合计%3$s。",
                "VoucherSubmitValidator_0", GLApp.instance.oppluginModule()), description,
                triple.getMiddle().setScale(precision, RoundingMode.HALF_UP).toPlainString(),
                triple.getRight().setScale(precision, RoundingMode.HALF_UP).toPlainString());
    }

    @Override
    public VoucherContext buildContext() {
        // Orgs of every voucher are collected, already-failed ones included; the VoucherContext
        // constructor reads each org's cash-flow local-set start once.
        Set<Long> orgIds = new HashSet<>(2);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            orgIds.add(dataEntity.getDataEntity().getLong("org_id"));
        }
        // The voucher's entity type comes from the metadata of this validator's entity key.
        return new VoucherContext(getVoucherOpOption(), getAccCache(), getCfMainItemCache(), getPeriodDynCache(),
                getOpenedPeriodCache(), EntityMetadataCache.getDataEntityType(getEntityKey()), orgIds);
    }

    @Override
    public ExtDataEntityWrapper wrapDataEntity(ExtendedDataEntity extendedDataEntity) {
        return new VchExtDataEntityWrapper(extendedDataEntity);
    }

    @Override
    public EntryWrapper wrapEntryDyn(DynamicObject entryDyn) {
        return new VchEntryWrapper(entryDyn);
    }

    /**
     * Left empty: entries are checked inside validateVoucher.
     */
    @Override
    public void entryValidate(ExtendedDataEntity dataEntity) {
    }

    /**
     * Left empty: the bill-level checks run through BILL_VALIDATORS in validateVoucher.
     */
    @Override
    protected void baseValidate(DynamicObject voucher, Map<Long, String> map) {
    }
}
