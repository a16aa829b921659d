/*
 * Generates period-end exchange adjustment vouchers for one scheme. Each balance row is revalued
 * at the scheme's rates, and the difference between the revalued amount and the booked local
 * balance becomes a local-only entry in a profit or loss voucher; summed balancing entries on the
 * P&L accounts are added last. generateVoucher fills the voucher head, then
 * constructVoucherEntities walks the balance DataSet once per row for the base currency and once
 * per configured multi-currency type, recording each entry in per-group maps.
 * handleLocalShortByGroup must run before preCreatePLEntries, because it corrects per-group
 * residues and the P&L sums that the balancing entries are built from. Logged amounts wait in
 * adjustLog until writeBack saves them against the saved voucher ids.
 */
package kd.fi.gl.finalprocess.opservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.flex.FlexService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.MCT;
import kd.fi.bd.enums.ConversionMethod;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.iterators.impl.BaseBufferedIterator;
import kd.fi.gl.common.VoucherEntryInfo;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.enums.endingprocess.RecordDirection;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.finalprocess.info.AdjustSchemeInfo;
import kd.fi.gl.finalprocess.info.AmountInfo;
import kd.fi.gl.finalprocess.info.BalanceInfo;
import kd.fi.gl.finalprocess.info.DimensionSumBalacneInfo;
import kd.fi.gl.finalprocess.info.GenerateVoucherReslutInfo;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.ContextUtil;

/**
 * Description 期末调汇生成凭证服务类
 *
 */
public class AdjustGenerateVoucherService implements IGenerateVoucherService {
    /**
     * Pending log rows per scheme primary key, appended by addAdjustLog and persisted only by
     * writeBack after the vouchers are saved; keyed by scheme so writeBack can match entries to
     * the schemes of each save result.
     */
    private Map<Long, List<AmountInfo>> adjustLog = new HashMap<>(16);
    /**
     * Signed original balance (endfor times acctdc) summed per short group key from
     * buildShortGroupKey; a zero total marks a group whose local adjustments are expected to net
     * to zero as well.
     */
    private Map<String, BigDecimal> groupOriBalanceSumMap = new HashMap<>(16);
    /**
     * Every adjustment entry created, grouped by short group key, so handleLocalShortByGroup can
     * rewrite one entry and also the P&L sum that entry fed.
     */
    private Map<String, List<AdjustEntryRecord>> groupAdjustEntriesMap = new HashMap<>(16);

    /**
     * Ties a created adjustment entry to the P&L sum key, profit or loss side, currency type,
     * direction and voucher amount fields it was built with, plus its signed original balance.
     */
    private static class AdjustEntryRecord {
        final VoucherEntryInfo entry;
        final String plSumKey;
        final boolean isLoss;
        final String mulCurType;
        final String dc;
        final String vchLocalDebitField;
        final String vchLocalCreditField;
        final BigDecimal oriBalWithDc;

        AdjustEntryRecord(VoucherEntryInfo entry, String plSumKey, boolean isLoss, String mulCurType, String dc,
                          String vchLocalDebitField, String vchLocalCreditField, BigDecimal oriBalWithDc) {
            this.entry = entry;
            this.plSumKey = plSumKey;
            this.isLoss = isLoss;
            this.mulCurType = mulCurType;
            this.dc = dc;
            this.vchLocalDebitField = vchLocalDebitField;
            this.vchLocalCreditField = vchLocalCreditField;
            this.oriBalWithDc = oriBalWithDc;
        }

        /**
         * Signed local amount of the entry as debit minus credit, with nulls read as zero; an
         * entry with credit 50 gives -50. It reads the live entry, so it reflects any rewrite made
         * by handleLocalShortByGroup.
         */
        BigDecimal getLocAmountWithDc() {
            BigDecimal debit = entry.getBigDecimal(vchLocalDebitField);
            BigDecimal credit = entry.getBigDecimal(vchLocalCreditField);
            if (debit == null) debit = BigDecimal.ZERO;
            if (credit == null) credit = BigDecimal.ZERO;
            return debit.subtract(credit);
        }
    }

    /**
     * Assist group id mapped to its stored assvals JSON; prepareAssvalData fills it in bulk, and
     * it is consulted before the per-id thread cache.
     */
    private Map<Long, String> assVals = new HashMap<>(AdjustGenerateVoucherService.ASSGRPID_SIZE);
    /**
     * Concatenated flex data of a P&L dimension combination mapped to the assist group id saved
     * for it, so identical combinations reuse one id; new combinations are added only while it is
     * at or below ASSGRPIDMAP_SIZE entries.
     */
    private Map<String, Long> val2new = new HashMap<>(AdjustGenerateVoucherService.ASSGRPID_SIZE);
    private AdjustSchemeInfo schemeInfo;
    /**
     * Distributed cache scoped to the current account id; this class writes progress under pageId
     * + "progress" and reads the scheme counters from pageId + "amountScheme" and
     * "completeScheme".
     */
    private final DistributeSessionlessCache progressCache;
    /**
     * Row limit for the assist-group pre-scan and initial capacity of the two assist maps.
     */
    private static final int ASSGRPID_SIZE = 20000;
    /**
     * Size limit up to which val2new still accepts new combinations in getAssgrpKeyByPLAccount.
     */
    private static final int ASSGRPIDMAP_SIZE = 100000;

    public AdjustGenerateVoucherService() {
        progressCache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(CacheKeyUtil.getAcctId() + ":" + "FPCreateVoucher");
    }

    /**
     * Wraps the scheme and option, then builds the head first, so the multi-currency copies made
     * there carry the same head fields before any entries are added. Only vouchers that end up
     * with entries are returned.
     */
    @Override
    public List<VoucherInfo> generateVoucher(DynamicObject schemeDyn, OperateOption option) {
        schemeInfo = new AdjustSchemeInfo(schemeDyn, option);
        // 填充凭证主表信息
        constructVoucherHead();
        // 填充凭证分录信息
        List<VoucherInfo> voucherInfos = constructVoucherEntities();
        return voucherInfos;
    }

    /**
     * For each successful save result, writes one log row per stored AmountInfo of every scheme in
     * that result, repeated for each saved voucher id, so a result with two voucher ids gets each
     * scheme's rows twice. Schemes without log entries are skipped, and all rows are saved in one
     * call at the end.
     */
    @Override
    public void writeBack(List<GenerateVoucherReslutInfo> genreateSuccessResults) {
        List<DynamicObject> adjustLogDyns = new ArrayList<>(10);
        for (GenerateVoucherReslutInfo generateVoucherReslutInfo : genreateSuccessResults) {
            List<Object> successPkIds = generateVoucherReslutInfo.getVoucherSaveResult().getSuccessPkIds();
            Set<DynamicObject> schemes = generateVoucherReslutInfo.getScheme2voucherInfos().keySet();

            for (Object voucherId : successPkIds) {
                for (DynamicObject scheme : schemes) {
                    List<AmountInfo> logInfos = adjustLog.get(scheme.getLong("id"));
                    if (logInfos == null || logInfos.isEmpty()) {
                        continue;
                    }
                    for (AmountInfo logInfo : logInfos) {
                        DynamicObject adjustLogDyn = BusinessDataServiceHelper.newDynamicObject("gl_adjustratelog");
                        adjustLogDyn.set("account_id", logInfo.getAccountId());
                        adjustLogDyn.set("assgrp_id", logInfo.getAssgrpId());
                        adjustLogDyn.set("currency_id", logInfo.getCrrencyId());
                        adjustLogDyn.set("measureunit_id", logInfo.getUnitId());
                        adjustLogDyn.set("endfor", logInfo.getOriAmount());
                        adjustLogDyn.set("endlocal", logInfo.getLocAmount());
                        adjustLogDyn.set("voucherid", voucherId);
                        // The base currency type is stored as a single space; other types keep
                        // their currency-type number.
                        adjustLogDyn.set("tarmulcur", "BaseCurrency".equals(logInfo.getMulCurType()) ? " " : logInfo.getMulCurType());
                        adjustLogDyn.set("isindirectrate", logInfo.getRateType().getStrValue());
                        // Each common assist id goes to the id field of the comassist field for
                        // its slot, matching how preCreateAdjustEntry filled the map from the
                        // balance row.
                        for (Map.Entry<Integer, Long> comAssistIdEntry : logInfo.getComAssistIdMap().entrySet()) {
                            adjustLogDyn.set(GLField.id_(CommonAssistUtil.getComassistField(comAssistIdEntry.getKey())), comAssistIdEntry.getValue());
                        }
                        adjustLogDyns.add(adjustLogDyn);
                    }
                }
            }
        }
        SaveServiceHelper.save(adjustLogDyns.toArray(new DynamicObject[0]));
    }

    /**
     * 构造凭证主表信息
     *
     * @return 凭证主表信息
     */
    private VoucherInfo constructVoucherHead() {
        // Fills the shared head taken from the scheme; status A and source type 2 are set for
        // every generated voucher, and the booking date equals the business date.
        VoucherInfo voucherInfo = schemeInfo.getVoucherInfo();

        voucherInfo.setDesc(schemeInfo.getVoucherDesc());
        Date bizDate = schemeInfo.getBizDate();
        voucherInfo.setBizDate(bizDate);
        voucherInfo.setBookedDate(bizDate);
        // 期末调汇方案中对应会计期间的ID
        voucherInfo.setPeriod(schemeInfo.getPeriodDyn().getLong("id"));
        voucherInfo.setCreator(ContextUtil.getUserId());
        voucherInfo.setAttachMent(0);
        voucherInfo.setStatus("A");
        voucherInfo.setSourceSys(AppHelper.getAppIdByFormId("gl_voucher"));
        voucherInfo.setBookType(schemeInfo.getAccountBookInfo().getBookTypeId());
        voucherInfo.setVoucherType(schemeInfo.getVoucherTypeId());
        voucherInfo.setSourceType("2");
        voucherInfo.setOrg(schemeInfo.getOrgId());

        // Each multi-currency config gets its own copy of the fully set head, keyed by config
        // number, so base and multi-currency entries land in separate vouchers; the copies are
        // taken after setMulCur and loadRefence ran on the head.
        if (schemeInfo.enableMulCur()) {
            voucherInfo.setMulCur(schemeInfo.getMurCurConfigs());
            voucherInfo.loadRefence();

            for (LocalCurrencyConfigVO config : schemeInfo.getMurCurConfigs()) {
                VoucherInfo copy = voucherInfo.copy();
                schemeInfo.getMulCurVoucherInfo().put(config.getNumber(), copy);
            }
        }

        voucherInfo.loadRefence();
        return voucherInfo;
    }

    /**
     * 构造凭证分录信息
     */
    private List<VoucherInfo> constructVoucherEntities() {
        // 预处理逐笔凭证分录
        try (DataSet dataSet = schemeInfo.getBalance()) {
            // A missing or empty balance set means there is nothing to revalue; this is reported
            // with the scheme number instead of producing empty vouchers.
            if (dataSet == null || !dataSet.hasNext()) {
                throw new GLException(GLErrorCode.common,
                        new Object[]{String.format(
                                ResManager.loadKDString("%s：当前方案期末调汇类科目余额为零，无需进行期末调汇。",
                                        "AdjustGenerateVoucherService_0", "fi-gl-opplugin", new Object[0]),
                                schemeInfo.getNumber())});
            }
            // Bill parameter switch for pre-building P&L dimension combinations, defaulting to
            // true when unset; when it is off, every combination is resolved one by one in
            // getAssgrpKeyByPLAccount.
            boolean enCache = Boolean.parseBoolean(BillParamUtil.getBillParamValue("83bfebc8000017ac", "fi.gl.adjust.prepareflex", "true"));
            if (enCache) {
                prepareAssvalData(assVals, val2new, dataSet);
            }
            // A copy is iterated only to count rows for the progress percentage, leaving the
            // original set for the main loop; only the size of the list is used.
            List<String> rowTotal = new ArrayList<>(8);
            try (DataSet copyDataSet = dataSet.copy()) {
                copyDataSet.forEach(x -> rowTotal.add(x.getString("accountid")));
            }
            // 进度条
            Long finish = 0L;
            String pageId = schemeInfo.getPageId();
            // Both counters must already be in the cache as numeric strings, because Long.valueOf
            // throws on null.
            Long amountScheme = Long.valueOf((String) progressCache.get(pageId + "amountScheme"));
            Long completeScheme = Long.valueOf((String) progressCache.get(pageId + "completeScheme"));
            // Each row is processed once for the base currency (null config) and once per
            // multi-currency config, so one row may produce entries in several vouchers.
            for (Row row : dataSet) {
                // 生成本币的逐笔凭证
                preCreateAdjustEntry(row, null);

                // 生成多币的逐笔凭证
                for (LocalCurrencyConfigVO murCurConfig : schemeInfo.getMurCurConfigs()) {
                    preCreateAdjustEntry(row, murCurConfig);
                }
                finish++;
                // Every 500 rows, progress is the share of finished schemes plus this scheme's row
                // fraction: with 4 schemes, 1 complete, 2000 rows and 1000 done, 1*100/4 +
                // 1000*100/2000/4 = 25 + 12 = 37 in integer arithmetic. The zero branch is the
                // same formula without the first term.
                if (finish % 500 == 0) {
                    setProgressCache(pageId
                                    + "progress",
                            (completeScheme == 0L ? String.valueOf(finish * 100 / rowTotal.size() / amountScheme) :
                                    String.valueOf(completeScheme * 100 / amountScheme + finish * 100 / rowTotal.size() / amountScheme)));
                }
            }
            // After the loop, progress jumps to the end of this scheme: (1 + 1) * 100 / 4 = 50 in
            // the same example.
            setProgressCache(pageId + "progress", String.valueOf(((completeScheme + 1) * 100) / amountScheme));
        }

        // With no base-currency entries, the run continues only if some multi-currency voucher has
        // entries; otherwise the rates are reported as unchanged.
        if (schemeInfo.getVoucherInfo().getEntries().isEmpty() && schemeInfo.getLossVoucherInfo().getEntries().isEmpty()) {
            if (!schemeInfo.enableMulCur()) {
                throw new GLException(GLErrorCode.common,
                        new Object[]{String.format(ResManager.loadKDString("%s：当前核算组织期末调汇类科目汇率未发生变化，不需要期末调汇。", "AdjustGenerateVoucherService_1", "fi-gl-opplugin", new Object[0]), schemeInfo.getNumber())});
            }
            List<LocalCurrencyConfigVO> collected = schemeInfo.getMurCurConfigs().stream()
                    .filter(configVO -> !schemeInfo.getVoucherInfo(configVO.getNumber()).getEntries().isEmpty()
                            || !schemeInfo.getLossVoucherInfo(configVO.getNumber()).getEntries().isEmpty())
                    .collect(Collectors.toList());

            if (CollectionUtils.isEmpty(collected)) {
                throw new GLException(GLErrorCode.common,
                        new Object[]{String.format(ResManager.loadKDString("%s：当前核算组织期末调汇类科目汇率未发生变化，不需要期末调汇。", "AdjustGenerateVoucherService_1", "fi-gl-opplugin", new Object[0]), schemeInfo.getNumber())});
            }
        }

        // Must precede preCreatePLEntries: it rewrites entries and lowers the matching P&L sums,
        // and the balancing entries are built from those sums.
        handleLocalShortByGroup();
        preCreatePLEntries();

        // Output order is the base profit voucher, then the base loss voucher when profit and loss
        // are split, then each config's profit and loss vouchers in config order; empty vouchers
        // are left out.
        List<VoucherInfo> voucherInfos = new ArrayList<>();
        if (!schemeInfo.getVoucherInfo().getEntries().isEmpty()) {
            voucherInfos.add(schemeInfo.getVoucherInfo());
        }
        if (schemeInfo.isSplitProfitAndLoss() && !schemeInfo.getLossVoucherInfo().getEntries().isEmpty()) {
            voucherInfos.add(schemeInfo.getLossVoucherInfo());
        }

        if (schemeInfo.enableMulCur()) {
            for (LocalCurrencyConfigVO config : schemeInfo.getMurCurConfigs()) {
                String mulCurType = config.getNumber();
                VoucherInfo mulCurVoucherInfo = schemeInfo.getVoucherInfo(mulCurType);
                if (!mulCurVoucherInfo.getEntries().isEmpty()) {
                    voucherInfos.add(mulCurVoucherInfo);
                }

                if (schemeInfo.isSplitProfitAndLoss()
                        && !schemeInfo.getLossVoucherInfo(mulCurType).getEntries().isEmpty()) {
                    voucherInfos.add(schemeInfo.getLossVoucherInfo(mulCurType));
                }
            }
        }
        return voucherInfos;
    }


    /**
     * Pre-scans the first balance rows for assist groups, loads their assvals, and saves the
     * P&L-relevant subset of each as a flex combination, so later rows find ready ids in val2new.
     * It iterates a copy, so the caller's DataSet is not consumed.
     */
    private void prepareAssvalData(Map<Long, String> assVals, Map<String, Long> val2new, DataSet ds) {
        Set<Long> assgrpIds = new HashSet<>(AdjustGenerateVoucherService.ASSGRPID_SIZE);
        int i = 1;
        try (DataSet copyDs = ds.copy()) {
            Iterator it = copyDs.iterator();
            while(it.hasNext()) {
                Row row = (Row)it.next();
                long assgrp = row.getLong("assgrp");
                if (assgrp > 0L) {
                    assgrpIds.add(assgrp);
                }
                // The counter is checked after a row is read, so at most ASSGRPID_SIZE + 1 rows are
                // scanned; groups that appear only in later rows are resolved lazily.
                if(i <= AdjustGenerateVoucherService.ASSGRPID_SIZE){
                    i++;
                } else {
                    break;
                }
            }
        }
        if (assgrpIds.size() > 0) {
            // Ids are queried in chunks of 1000, which keeps each IN filter bounded.
            BaseBufferedIterator<Long> bufferedIterator = new BaseBufferedIterator(assgrpIds.iterator(), 1000);
            while (bufferedIterator.hasNext()) {
                Long[] next = (Long[])bufferedIterator.next();
                DataSet assistDs = QueryServiceHelper.queryDataSet(this.getClass().getName() + "#prepareAssvalData",
                        "gl_assist", "id,assvals", (new QFilter("id", "in", next)).toArray(), null);
                try {
                    List<FlexEntireData> flexEntires = new ArrayList<>(next.length);
                    for (Row ass: assistDs) {
                        String assVal =  ass.getString(1);
                        assVals.put(ass.getLong(0), assVal);
                        // Split schemes build combinations only from the profit account's
                        // dimension list; otherwise one combination is built for the loss
                        // dimensions and one for the profit dimensions, each when its list is not
                        // empty.
                        if (schemeInfo.isSplitProfitAndLoss()) {
                            flexEntires.add(ReciprocalUtils.buildFlexEntireData(getAssgrpValByPLAccount(assVal, schemeInfo.getProfitAccountFlexs())));
                        }else {
                            if (! schemeInfo.getLossAccountFlexs().isEmpty()) {
                                flexEntires.add(ReciprocalUtils.buildFlexEntireData(getAssgrpValByPLAccount(assVal, schemeInfo.getLossAccountFlexs())));
                            }
                            if (! schemeInfo.getProfitAccountFlexs().isEmpty()) {
                                flexEntires.add(ReciprocalUtils.buildFlexEntireData(getAssgrpValByPLAccount(assVal, schemeInfo.getProfitAccountFlexs())));
                            }
                        }

                    }
                    if (!flexEntires.isEmpty()) {
                        MainEntityType mainEntity = new MainEntityType();
                        mainEntity.setAlias("T_GL_ASSIST");
                        mainEntity.setDBRouteKey("gl");
                        // Saves the whole batch at once, then records each concatenated flex data
                        // against the id the entry holds after the save, the same key
                        // getAssgrpKeyByPLAccount looks up.
                        FlexService.batchSaveFlexData(mainEntity, flexEntires);
                        for (FlexEntireData entry : flexEntires) {
                            val2new.put(entry.concatFlexData(), entry.getId());
                        }
                    }
                } catch(Throwable e) {
                    try {
                        assistDs.close();
                    } catch(Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                    throw e;
                }
                assistDs.close();
            }
        }
    }

    /**
     * 预处理一条余额表生成凭证分录
     *
     * @param row            余额表行
     * @param config 多币种配置，为空时按本位币处理
     */
    private void preCreateAdjustEntry(Row row, LocalCurrencyConfigVO config) {
        // 本位币币种id
        Long baseCurrencyId = schemeInfo.getBaseCurrencyId();
        // Base-currency defaults: balance field endlocal, base precision, no report currency and
        // ORIGINAL conversion; a config replaces the field, the precision and the target currency.
        String endLocalKey = "endlocal";
        // 本位币金额精度
        int currencyAmtPrecision = schemeInfo.getBaseCurrencyAmtPrecision();
        // 对应的币别
        long reportCurrencyId = 0L;
        // 折算类型
        ConversionMethod conversionMethod = ConversionMethod.ORIGINAL;
        // 币别id
        long currencyId = row.getLong("currency");
        // 辅助币种
        String mulCurType = null;
        if (config != null) {
            Long orgId = schemeInfo.getOrgId();
            long bookTypeId = schemeInfo.getAccountBookInfo().getBookTypeId();
            mulCurType = config.getNumber();
            // Only the GrpLocalCurrency type takes its configured conversion method; other types
            // keep ORIGINAL and convert the original amount straight to their own currency.
            if ("GrpLocalCurrency".equals(mulCurType)) conversionMethod = config.getConversionMethod(orgId, bookTypeId);
            reportCurrencyId = config.getCurrencyId(orgId, bookTypeId);
            endLocalKey = config.getBalanceField(MCT.END).getMetaId();
            currencyAmtPrecision = schemeInfo.getMulCurBaseCurrencyAmtPrecision().get(mulCurType);
        }
        // A null rate means no rate is set for the needed currency pair, so the row produces no
        // entry, no log and no group record.
        ExchangeRate rate=getAdjustRate(conversionMethod, currencyId, baseCurrencyId, reportCurrencyId);
        if (rate == null) {
            return;
        }
        AmountInfo amountInfo = new AmountInfo.Builder().mulCurType(mulCurType).build();
        // 原方向
        String dc = row.getString("acctdc");
        amountInfo.setRate(rate.getValue());
        amountInfo.setRateType(rate.getRateType());
        Long accountId = row.getLong("accountid");
        amountInfo.setAccountId(accountId);

        Long assgrpId = row.getLong("assgrp");
        amountInfo.setAssgrpId(assgrpId);

        amountInfo.setCrrencyId(currencyId);

        Long unitId = row.getLong("measureunit");
        amountInfo.setUnitId(unitId);
        Map<Integer, Long> comAssistIdMap = new HashMap<>(8);
        for (int index = 0; index < schemeInfo.getComAssistCount(); index++) {
            comAssistIdMap.put(index + 1, row.getLong(CommonAssistUtil.getComassistField(index + 1)));
        }
        amountInfo.setComAssistIdMap(comAssistIdMap);
        // acctdc is the account direction as a signed number; locBal is the booked local balance
        // signed by it and is used only for the log, while the raw endlocal value goes into the
        // adjustment calculation.
        BigDecimal acctDc = row.getBigDecimal("acctdc");
        BigDecimal oriAmount = row.getBigDecimal("endfor");
        BigDecimal locAmount = row.getBigDecimal(endLocalKey);
        BigDecimal locBal = locAmount.multiply(acctDc);
        // 根据折算方式计算调整金额：原币按汇率折算后的金额 - 本位币余额
        locAmount = calculateAdjustAmount(conversionMethod, currencyId, baseCurrencyId, reportCurrencyId, locAmount, oriAmount, currencyAmtPrecision);

        // The sign is read before any direction handling: a negative adjustment is a loss and goes
        // to the loss voucher and loss sums, while a positive or zero one goes to the profit side.
        boolean isLoss = locAmount.signum() < 0;
        // 借贷方向, 1:借方,-1:贷方
        if ("1".equals(schemeInfo.getAccDirectionType())) {
            // 方向控制-源方向 取相反的方向
            dc = "1".equals(dc) ? "-1" : "1";
        } else if ("2".equals(schemeInfo.getAccDirectionType())) {
            // 方向控制-损益
            dc = isLoss ? "-1" : "1";
        }
        // Direction type 1 flips the account direction, type 2 debits gains and credits losses,
        // and any other type keeps the account direction. A credit direction negates the amount,
        // so a loss of -100 is credited as 100, while a gain of 100 under a credit direction is
        // written as a credit of -100.
        amountInfo.setDc(dc);
        if ("-1".equals(dc)) {
            locAmount = locAmount.negate();
        }
        amountInfo.setLocAmount(locAmount);
        // Adjustment entries carry no original amount, only the local difference.
        amountInfo.setOriAmount(BigDecimal.ZERO);

        // 构造凭证分录
        VoucherEntryInfo createdEntry = preCreateAdjustVoucherEntry(isLoss, amountInfo);
        // Log and group bookkeeping happen only when an entry was created, so zero adjustments
        // leave no trace.
        if (createdEntry != null) {
            BigDecimal oriBal = oriAmount.multiply(acctDc);
            // For BASE conversion to a report currency, the logged original balance is first
            // converted with the rate stored for (base currency, row currency) when one exists;
            // otherwise the raw signed original balance is logged.
            if (reportCurrencyId != 0L && ConversionMethod.BASE.equals(conversionMethod)) {
                ExchangeRate orgToLocalRate = (ExchangeRate) schemeInfo.getCurRateConfig()
                        .get(baseCurrencyId, currencyId);
                if (Objects.nonNull(orgToLocalRate)) {
                    oriBal = orgToLocalRate.getRateType().getRateCalculator()
                            .calLocAmount(orgToLocalRate.getValue(), oriBal, currencyAmtPrecision);
                }
            }
            // 添加调汇记录，凭证保存成功后写入调汇日志
            addAdjustLog(amountInfo, oriBal, locBal);

            // Groups rows by account, currency, currency type and common assists, ignoring the
            // assist group, so rows that differ only in assist group share one group.
            String shortGroupKey = buildShortGroupKey(amountInfo.getAccountId(), amountInfo.getCrrencyId(), amountInfo.getComAssistIdMap(), amountInfo.getMulCurType());
            // The group sum always uses the unconverted signed original balance, even where oriBal
            // was converted for the log.
            BigDecimal oriBalWithDc = oriAmount.multiply(acctDc);
            groupOriBalanceSumMap.merge(shortGroupKey, oriBalWithDc, BigDecimal::add);
            String plSumKey = getSumKey(isLoss, amountInfo);
            String vchLocalDebitField = "debitlocal";
            String vchLocalCreditField = "creditlocal";
            // Picks the voucher amount fields of the matching config, as createSingleVoucherEntry
            // does, so the record later reads and rewrites the same fields the entry was filled
            // with.
            for (LocalCurrencyConfigVO cfg : schemeInfo.getMurCurConfigs()) {
                if (amountInfo.getMulCurType().equals(cfg.getNumber())) {
                    vchLocalDebitField = cfg.getVoucherField(MCT.DEBIT).getMetaId();
                    vchLocalCreditField = cfg.getVoucherField(MCT.CREDIT).getMetaId();
                }
            }
            AdjustEntryRecord record = new AdjustEntryRecord(createdEntry, plSumKey, isLoss, amountInfo.getMulCurType(),
                    amountInfo.getDc(), vchLocalDebitField, vchLocalCreditField, oriBalWithDc);
            groupAdjustEntriesMap.computeIfAbsent(shortGroupKey, k -> new ArrayList<>()).add(record);

        }
    }

    /**
     * Sends a loss to the loss voucher and loss sums, and anything else to the profit side, for
     * the amount's currency type. The sum is updated only when an entry was actually created, so
     * the balancing line matches the entries that exist.
     */
    private VoucherEntryInfo preCreateAdjustVoucherEntry(boolean isLoss, AmountInfo amount) {
        String key = getSumKey(isLoss, amount);
        if (isLoss) {
            VoucherEntryInfo entry = createSingleVoucherEntry(schemeInfo.getLossVoucherInfo(amount.getMulCurType()), amount);
            if (entry != null) {
                schemeInfo.getSumByCurrencyLossBalance(amount.getMulCurType()).update(amount, key);
                return entry;
            }
        } else {
            VoucherEntryInfo entry = createSingleVoucherEntry(schemeInfo.getVoucherInfo(amount.getMulCurType()), amount);
            if (entry != null) {
                schemeInfo.getSumByCurrencyProfitBalance(amount.getMulCurType()).update(amount, key);
                return entry;
            }
        }
        return null;
    }

    /**
     * Builds currency-assgrp-mulCurType-commonAssists, the key that preCreatePLEntry parses back.
     * For example, currency 7, mapped group 55, type T and two common assists with only slot 1 set
     * to 10 give 7-55-T-10_0. The currency falls back to the base currency id when the side's
     * existsCurrencyIdIn check is false, so such rows share one balancing line. No segment may
     * contain a hyphen, since the key is split on it.
     */
    private String getSumKey(boolean isLoss, AmountInfo amount) {
        Long assgrpId = getAssgrpIdKey(isLoss, amount);

        Long currencyId = amount.getCrrencyId();
        String currencyKey = String.valueOf(currencyId);
        if (isLoss) {
            if (!schemeInfo.existsCurrencyIdInLossAccountCurrencyIds(currencyId)) {
                currencyKey = String.valueOf(schemeInfo.getBaseCurrencyId());
            }
        } else {
            if (!schemeInfo.existsCurrencyIdInProfitAccountCurrencyIds(currencyId)) {
                currencyKey = String.valueOf(schemeInfo.getBaseCurrencyId());
            }
        }
        // 核算维构造key
        Map<Integer, Long> comAssistIdMap = amount.getComAssistIdMap();
        StringBuilder comAssistKey = new StringBuilder();
        for (int index = 0; index < schemeInfo.getComAssistCount(); index++) {
            comAssistKey.append(comAssistIdMap.getOrDefault(index + 1, 0L)).append("_");
        }
        // Drops the trailing underscore. With no common assists the last segment is empty, and
        // split("-") in preCreatePLEntry then returns only three parts.
        if (comAssistKey.length() > 0) {
            comAssistKey.deleteCharAt(comAssistKey.length() - 1);
        }
        return String.join("-", currencyKey, String.valueOf(assgrpId), amount.getMulCurType(), comAssistKey.toString());
    }

    /**
     * Chooses the assist group for the sum key. With a configured group on the P&L side, its
     * dimensions are merged over the row's (row group 0 when it has none); without one, only the
     * row's group is mapped. The result is 0 when neither exists or when no P&L dimensions remain.
     */
    private Long getAssgrpIdKey(boolean isLoss, AmountInfo amount) {
        Long assgrpId = amount.getAssgrpId();
        if (isLoss) {
            if (schemeInfo.getLossAssgrpId() > 0) {
                if (assgrpId > 0) {
                    // 映射新维度值id
                    return getAssgrpKeyByPLAccount(assgrpId, schemeInfo.getLossAssgrpId(), schemeInfo.getLossAccountFlexs());
                } else {
                    // 有初始维度使用初始维度值,映射维度值id
                    return getAssgrpKeyByPLAccount(0L, schemeInfo.getLossAssgrpId(), schemeInfo.getLossAccountFlexs());
                }
            } else if (assgrpId > 0) {
                // 保留科目本身维度值
                // 映射新维度值id
                return getAssgrpKeyByPLAccount(assgrpId, 0L, schemeInfo.getLossAccountFlexs());
            }
        } else {
            if (schemeInfo.getProfitAssgrpId() > 0) {
                if (assgrpId > 0) {
                    // 映射新维度值id
                    return getAssgrpKeyByPLAccount(assgrpId, schemeInfo.getProfitAssgrpId(), schemeInfo.getProfitAccountFlexs());
                } else {
                    // 映射新维度值id
                    return getAssgrpKeyByPLAccount(0L, schemeInfo.getProfitAssgrpId(), schemeInfo.getProfitAccountFlexs());
                }
            } else if (assgrpId > 0) {
                // 映射新维度值id
                return getAssgrpKeyByPLAccount(assgrpId, 0L, schemeInfo.getProfitAccountFlexs());
            }
        }
        return 0L;
    }

    /**
     * 生成最终的维度id
     *
     * @param adjustAssgrpId 调汇科目的核算维度,没有存0
     * @param plAssgrpId     损益科目配置的核算辅助组id
     * @param plFlexs        损益科目核算维度
     * @return 维度组合后的核算维度数值
     * @desc flex维度去重存储,规则：获取维度值.保存配置里的维度值
     */
    private Long getAssgrpKeyByPLAccount(Long adjustAssgrpId, Long plAssgrpId, List<String> plFlexs) {
        // Without P&L dimensions the result is 0. Otherwise both groups' assvals come from assVals
        // or the thread cache, are filtered to the P&L dimension keys, and the configured group's
        // values override the row's: row {x:1, y:2} with configured {y:5} and dimensions [x, y]
        // gives {x:1, y:5}.
        if (!plFlexs.isEmpty()) {
            String adjustFlexVal = Objects.isNull(assVals.get(adjustAssgrpId)) ? getFlexValByAssgrpIdFromCache(adjustAssgrpId) : assVals.get(adjustAssgrpId);
            String plFlexVal = Objects.isNull(assVals.get(plAssgrpId)) ? getFlexValByAssgrpIdFromCache(plAssgrpId) : assVals.get(plAssgrpId);
            Map<String, Object> newValueMap = new HashMap<>();
            if (StringUtils.isNotBlank(adjustFlexVal)) {
                Map<String, Object> flexValMap = (Map<String, Object>) SerializationUtils.fromJsonString(adjustFlexVal, Map.class);
                newValueMap = flexValMap.entrySet().stream().filter(x -> plFlexs.contains(x.getKey()))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            }

            if (StringUtils.isNotBlank(plFlexVal)) {
                Map<String, Object> flexValMap = (Map<String, Object>) SerializationUtils.fromJsonString(plFlexVal, Map.class);
                newValueMap.putAll(flexValMap.entrySet().stream().filter(x -> plFlexs.contains(x.getKey()))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
            }
            // An empty merged map gives 0. A known combination reuses its id from val2new; a new
            // one is saved and cached, but once val2new holds more than ASSGRPIDMAP_SIZE entries
            // new combinations are no longer cached, and their repeats go through saveFlexData
            // again.
            if (!newValueMap.isEmpty()) {
                FlexEntireData flexEntireData = ReciprocalUtils.buildFlexEntireData(newValueMap);
                Long newAssgrpId = val2new.get(flexEntireData.concatFlexData());
                if (newAssgrpId != null && newAssgrpId > 0) {
                    return newAssgrpId;
                } else {
                    MainEntityType mainEntity = new MainEntityType();
                    mainEntity.setAlias("T_GL_ASSIST");
                    mainEntity.setDBRouteKey("gl");
                    long tempAssgrpId = FlexService.saveFlexData(mainEntity, flexEntireData);
                    if (val2new.size() <= AdjustGenerateVoucherService.ASSGRPIDMAP_SIZE) {
                        val2new.put(flexEntireData.concatFlexData(), tempAssgrpId);
                    }
                    return tempAssgrpId;
                }
            }
        }
        return 0L;
    }

    /**
     * 返回损益科目的维度值，主要给缓存映射值的时候用
     *
     * @param flexVal 调汇科目已有的核算维度值属性
     * @param plFlexs 损益科目核算维度
     * @return 损益科目的核算维度值
     * @desc flex维度去重存储,规则：获取维度值.保存配置里的维度值
     */
    private Map<String, Object> getAssgrpValByPLAccount(String flexVal, List<String> plFlexs) {
        // Keeps only the assvals entries whose keys are P&L dimensions; an empty dimension list or
        // blank JSON gives an empty map.
        if (!plFlexs.isEmpty() && StringUtils.isNotBlank(flexVal)) {
            Map<String, Object> flexValMap = (Map<String, Object>) SerializationUtils.fromJsonString(flexVal, Map.class);
            Map<String, Object> newValueMap = flexValMap.entrySet().stream().filter(x -> plFlexs.contains(x.getKey()))
                    .collect(Collectors.toMap(x -> x.getKey(), x -> x.getValue()));
            return newValueMap;
        }
        return Collections.emptyMap();
    }


    /**
     * Loads assvals for one assist group through ThreadCache, under a key made of the class name
     * and the id; a missing record yields an empty string, which callers treat as having no
     * dimensions.
     */
    private String getFlexValByAssgrpIdFromCache(Long assgrpId) {
        String threadCacheKey = String.join("-", this.getClass().getName(), "assist", String.valueOf(assgrpId));
        return (String) ThreadCache.get(threadCacheKey, () -> {
            DynamicObject assistDyn = BusinessDataServiceHelper.loadSingleFromCache("gl_assist", "assvals",
                    new QFilter("id", "=", assgrpId).toArray());
            return assistDyn == null ? "" : assistDyn.getString("assvals");
        });
    }

    /**
     * 预生成损益科目凭证分录，按汇总的调整金额配平。
     */
    private void preCreatePLEntries() {
        // Split schemes balance profit sums to the profit account in the profit voucher and loss
        // sums to the loss account in the loss voucher; otherwise only the profit sums go to the
        // profit account in the main voucher. The same is then repeated for each multi-currency
        // type.
        if (schemeInfo.isSplitProfitAndLoss()) { // 分损益科目
            preCreatePLEntries(schemeInfo.getSumByCurrencyProfitBalance().getBalances(),
                    schemeInfo.getVoucherInfo(), schemeInfo.getProfitAccountId());
            preCreatePLEntries(schemeInfo.getSumByCurrencyLossBalance().getBalances(),
                    schemeInfo.getLossVoucherInfo(), schemeInfo.getLossAccountId());
        } else {
            preCreatePLEntries(schemeInfo.getSumByCurrencyProfitBalance().getBalances(),
                    schemeInfo.getVoucherInfo(), schemeInfo.getProfitAccountId());
        }

        for (LocalCurrencyConfigVO murCurConfig : schemeInfo.getMurCurConfigs()) { // 多币损益
            String mulCurType = murCurConfig.getNumber();

            if (schemeInfo.isSplitProfitAndLoss())  { // 分损益科目
                preCreatePLEntries(schemeInfo.getSumByCurrencyProfitBalance(mulCurType).getBalances(),
                        schemeInfo.getVoucherInfo(mulCurType), schemeInfo.getProfitAccountId());
                preCreatePLEntries(schemeInfo.getSumByCurrencyLossBalance(mulCurType).getBalances(),
                        schemeInfo.getLossVoucherInfo(mulCurType), schemeInfo.getLossAccountId());
            } else {
                preCreatePLEntries(schemeInfo.getSumByCurrencyProfitBalance(mulCurType).getBalances(),
                        schemeInfo.getVoucherInfo(mulCurType), schemeInfo.getProfitAccountId());
            }
        }
    }

    private void preCreatePLEntries(Map<String, BalanceInfo> balances, VoucherInfo voucherHead, Long accountId) {
        balances.forEach((k, v) -> preCreatePLEntry(voucherHead, k, v, accountId));
    }

    /**
     * Turns one summed balance into the balancing line on the P&L account, taking currency, assist
     * group, currency type and common assists from the getSumKey parts.
     */
    private void preCreatePLEntry(VoucherInfo voucherHead, String k, BalanceInfo v, Long accountId) {
        String[] split = k.split("-");
        Long currencyId = Long.valueOf(split[0]);
        Long assgrpId = Long.valueOf(split[1]);
        String localCurType = String.valueOf(split[2]);
        ExchangeRate rate = new ExchangeRate();
        rate.setDirectRate(BigDecimal.ONE);
        Long baseCurrencyId = schemeInfo.getBaseCurrencyId();
        int baseCurrencyAmtPrecision = schemeInfo.getBaseCurrencyAmtPrecision();
        // A foreign currency takes the rate stored for (target currency, key currency), falling
        // back to a direct rate of 1. For a multi-currency type, the target currency and precision
        // come from its config, or from the base values when no config matches.
        if (!schemeInfo.getBaseCurrencyId().equals(currencyId)) {
            if (!"BaseCurrency".equals(localCurType)) {
                Optional<LocalCurrencyConfigVO> first = schemeInfo.getMurCurConfigs().stream().filter(configVO -> configVO.getNumber().equals(localCurType)).findFirst();
                baseCurrencyId = first.map(configVO -> configVO.getCurrencyId(schemeInfo.getOrgId(), schemeInfo.getAccountBookInfo().getBookTypeId()))
                        .orElseGet(() -> schemeInfo.getBaseCurrencyId());
                baseCurrencyAmtPrecision = first.map(configVO -> schemeInfo.getBaseCurrencyAmtPrecision(configVO.getNumber()))
                        .orElseGet(() -> schemeInfo.getBaseCurrencyAmtPrecision("BaseCurrency"));
            }

            rate = schemeInfo.getCurRateConfig().get(baseCurrencyId, currencyId) == null ? rate : (ExchangeRate) schemeInfo.getCurRateConfig()
                    .get(baseCurrencyId, currencyId);
        }
        // 配平金额
        BigDecimal endLocalSum = v.getEndLocalSum().setScale(baseCurrencyAmtPrecision, RoundingMode.HALF_UP);
        AmountInfo amountInfo = new AmountInfo.Builder().mulCurType(localCurType).build();

        amountInfo.setAccountId(accountId);
        amountInfo.setAssgrpId(assgrpId);
        amountInfo.setCrrencyId(currencyId);
        amountInfo.setRate(rate.getValue());

        // 损益科目记账方向
        RecordDirection directionToRecord = schemeInfo.getPLAccountRecordDirection();
        // The sum is rounded half-up to the target precision first, so 120.456 at 2 places becomes
        // 120.46. Self-adapting puts a positive sum on the credit side and anything else on the
        // debit side, always as the absolute value, so the line offsets the adjustment entries.
        int recordDirection = directionToRecord.value;
        // 根据配平金额的正负确定方向：大于0记贷方(-1)，否则记借方(1)
        int selfAdaptedDirection = Integer.parseInt(endLocalSum.signum() > 0 ? "-1": "1");
        // 最终需要记录的方向
        int directionReadyToRecord = selfAdaptedDirection;
        // 配平金额的绝对值
        BigDecimal amtReadyToRecord = endLocalSum.abs();
        // A fixed direction keeps the chosen side and negates the amount when the sides disagree:
        // 120.46 that self-adapts to credit (-1) but is forced to debit (1) is written as a debit
        // of -120.46.
        if (!directionToRecord.ifSelfAdapted()) { // 自适应以外按照所选方向记录
            directionReadyToRecord = recordDirection;
            // 目标方向 和 所选方向 同向
            boolean isSame = selfAdaptedDirection * recordDirection > 0 ;
            amtReadyToRecord = isSame ? amtReadyToRecord : amtReadyToRecord.negate();
        }

        amountInfo.setDc(directionReadyToRecord+"");
        amountInfo.setLocAmount( amtReadyToRecord);
        amountInfo.setOriAmount(BigDecimal.ZERO);

        // k形式为：币别-核算维度-多币类型-核算维，取第四段的核算维ID装载到金额对象中
        if (split.length > 3) {
            String comAssistKey = split[3];
            String[] comAssistIds = comAssistKey.split("_");
            Map<Integer, Long> comAssistIdMap = new HashMap<>(8);
            for (int index = 0; index < comAssistIds.length; index++) {
                comAssistIdMap.put(index + 1, Long.parseLong(comAssistIds[index]));
            }
            amountInfo.setComAssistIdMap(comAssistIdMap);
        }

        // A zero sum with no quantity creates no line, because createSingleVoucherEntry skips
        // all-zero amounts.
        createSingleVoucherEntry(voucherHead, amountInfo);
    }

    /**
     * 构造单条凭证分录
     *
     * @param amount 金额信息
     * @return 凭证分录信息
     */
    private VoucherEntryInfo createSingleVoucherEntry(VoucherInfo voucherHead, AmountInfo amount) {
        // An amount whose local, original and quantity are all zero yields no entry and returns
        // null, which callers use to skip their bookkeeping.
        if (amount.getLocAmount().signum() == 0 && amount.getOriAmount().signum() == 0 &&  amount.getQty().signum() == 0) {//本币原币数量都为0的，不生成该分录
            return null;
        }
        VoucherEntryInfo voucherEntry = voucherHead.createNewEntry();
        // 摘要=期末调汇方案中的摘要字段内容
        voucherEntry.setDesc(schemeInfo.getVoucherDesc());
        // 科目ID
        voucherEntry.setAccount(amount.getAccountId());
        // 核算组ID
        voucherEntry.setAssgrp(amount.getAssgrpId());
        // 币别
        voucherEntry.setCurency(amount.getCrrencyId());
        // 计量单位
        voucherEntry.setUnit(amount.getUnitId());
        // 数量
        voucherEntry.setQty(amount.getQty());
        // 原币 = 0，本币 = 金额
        String dc = amount.getDc();
        voucherEntry.setEntryDC(dc);
        String vchLocalDebitField = "debitlocal";
        String vchLocalCreditField = "creditlocal";
        String vchRateField = "localrate";
        // Base entries use debitlocal, creditlocal and localrate; an entry of a multi-currency
        // type writes to that config's rate, debit and credit fields instead. Original amounts are
        // set to zero on both branches.
        for(LocalCurrencyConfigVO config: schemeInfo.getMurCurConfigs()){
            if (amount.getMulCurType().equals(config.getNumber())) {
                vchRateField = config.getVoucherField(MCT.EX_RATE).getMetaId();
                vchLocalDebitField = config.getVoucherField(MCT.DEBIT).getMetaId();
                vchLocalCreditField = config.getVoucherField(MCT.CREDIT).getMetaId();
            }
        }

        voucherEntry.set(vchRateField, amount.getRate());
        if("1".equals(dc)){
            voucherEntry.set(vchLocalDebitField, amount.getLocAmount());
            voucherEntry.set(vchLocalCreditField, BigDecimal.ZERO);
            voucherEntry.setOriAmt(BigDecimal.ZERO, BigDecimal.ZERO);
        } else {
            voucherEntry.set(vchLocalDebitField, BigDecimal.ZERO);
            voucherEntry.set(vchLocalCreditField, amount.getLocAmount());
            voucherEntry.setOriAmt(BigDecimal.ZERO, BigDecimal.ZERO);
        }
        // 设置核算维度值
        Map<Integer, Long> comAssistIdMap = amount.getComAssistIdMap();
        for (Map.Entry<Integer, Long> comAssistIdEntry : comAssistIdMap.entrySet()){
            voucherEntry.setComAssist(comAssistIdEntry.getKey(), comAssistIdEntry.getValue());
        }
        return voucherEntry;
    }

    /**
     * 添加调汇记录
     *
     * @param amount   金额
     * @param endFor   期末原币余额
     * @param endLocal 期末本位币余额
     */
    private void addAdjustLog(AmountInfo amount, BigDecimal endFor, BigDecimal endLocal) {
        // Copies the identifying fields, but the amounts logged are the signed period-end balances
        // before adjustment (endFor original, endLocal local), not the adjustment itself.
        AmountInfo amountInfo = new AmountInfo.Builder().mulCurType(amount.getMulCurType()).build();
        amountInfo.setAccountId(amount.getAccountId());
        amountInfo.setAssgrpId(amount.getAssgrpId());
        amountInfo.setCrrencyId(amount.getCrrencyId());
        amountInfo.setUnitId(amount.getUnitId());
        amountInfo.setLocAmount(endLocal);
        amountInfo.setOriAmount(endFor);
        amountInfo.setRateType(amount.getRateType());
        amountInfo.setComAssistIdMap(amount.getComAssistIdMap());
        // Appended under the scheme's primary key, which writeBack matches against each saved
        // scheme's id.
        long dataEntityId = (long) schemeInfo.getDataEntity().getPkValue();
        adjustLog.compute(dataEntityId, (k, v) -> {
            if (v == null) {
                v = new ArrayList<>();
            }
            v.add(amountInfo);
            return v;
        });
    }

    private void setProgressCache(String key, String value) {
        progressCache.put(key, value);
    }

    /**
     * 按折算方式计算调整金额
     * @param localAmount 本位币余额
     * @param oriAmount 原币币别金额
     * @param precision 本位币金额精度
     * @return 调整金额
     */
    private BigDecimal calculateAdjustAmount(ConversionMethod method, long oriCurrencyId, long localCurrencyId, long reportCurrencyId, 
            BigDecimal localAmount, BigDecimal oriAmount, int precision) {
        // Adjustment = converted original amount minus the booked balance, rounded half-up to the
        // precision. If the calculator turns 1000 original into 7100 and the balance is 7000, the
        // result is 100, a gain; a converted 6900 would give -100, a loss.
        if (reportCurrencyId == 0L) {//汇率原币折算本位币
            ExchangeRate rate = (ExchangeRate) schemeInfo.getCurRateConfig().get(localCurrencyId, oriCurrencyId);
            return rate.getRateType().getRateCalculator()
                    .calLocAmount(rate.getValue(), oriAmount, precision).subtract(localAmount)
                    .setScale(precision, RoundingMode.HALF_UP);
        }
        if (ConversionMethod.ORIGINAL.equals(method)) {//原币折算报告币
            ExchangeRate rate = (ExchangeRate) schemeInfo.getCurRateConfig().get(reportCurrencyId, oriCurrencyId);
            return rate.getRateType().getRateCalculator()
                    .calLocAmount(rate.getValue(), oriAmount, precision).subtract(localAmount)
                    .setScale(precision, RoundingMode.HALF_UP);
        }
        // BASE converts twice, first from original to base currency and then from base to report
        // currency, rounding at each step before subtracting the report-currency balance.
        if (ConversionMethod.BASE.equals(method)) {//原币折算本位币折算报告币
            ExchangeRate rate = (ExchangeRate) schemeInfo.getCurRateConfig().get(localCurrencyId, oriCurrencyId);
            BigDecimal adjustAmount = rate.getRateType().getRateCalculator()
                    .calLocAmount(rate.getValue(), oriAmount, precision);
            
            rate = (ExchangeRate) schemeInfo.getCurRateConfig().get(reportCurrencyId, localCurrencyId);
            return rate.getRateType().getRateCalculator()
                    .calLocAmount(rate.getValue(), adjustAmount, precision).subtract(localAmount)
                    .setScale(precision, RoundingMode.HALF_UP);
        }
        //不合理情形
        return BigDecimal.ZERO;
    }
    
    /**
     * Returns the rate stored on the voucher entry, following the same path as
     * calculateAdjustAmount. Under BASE it returns the base-to-report rate, and only when the
     * original-to-base rate also exists, so both lookups there find a rate. A null result makes
     * the caller skip the row.
     */
    private ExchangeRate getAdjustRate(ConversionMethod method, long oriCurrencyId, long localCurrencyId, long reportCurrencyId) {
        if (reportCurrencyId == 0L) {//汇率原币折算本位币
            return (ExchangeRate) schemeInfo.getCurRateConfig().get(localCurrencyId, oriCurrencyId);
        }
        if (ConversionMethod.ORIGINAL.equals(method)) {//原币折算报告币
            return (ExchangeRate) schemeInfo.getCurRateConfig().get(reportCurrencyId, oriCurrencyId);
        }
        if (ConversionMethod.BASE.equals(method)) {//原币折算本位币折算报告币
            ExchangeRate rate = (ExchangeRate) schemeInfo.getCurRateConfig().get(localCurrencyId, oriCurrencyId);
            if (Objects.nonNull(rate)) {
                return (ExchangeRate) schemeInfo.getCurRateConfig().get(reportCurrencyId, localCurrencyId);
            }
        }
        
        return null;
    }

    /**
     * Key account-currency-mulCurType-commonAssists, such as 1001-7-T-10_0; unlike getSumKey it
     * keeps the row's own account and currency and has no assist group.
     */
    private String buildShortGroupKey(Long accountId, Long currencyId, Map<Integer, Long> comAssistIdMap, String mulCurType) {
        StringBuilder comAssistKey = new StringBuilder();
        for (int index = 0; index < schemeInfo.getComAssistCount(); index++) {
            comAssistKey.append(comAssistIdMap.getOrDefault(index + 1, 0L)).append("_");
        }
        if (comAssistKey.length() > 0) comAssistKey.deleteCharAt(comAssistKey.length() - 1);
        return String.join("-", String.valueOf(accountId), String.valueOf(currencyId), mulCurType, comAssistKey.toString());
    }

    /**
     * For each group whose signed original balances net to zero but whose adjustments do not,
     * moves the whole residue onto the entry with the largest absolute local amount. Groups with
     * one entry, or with all original balances zero, are left alone.
     */
    private void handleLocalShortByGroup() {
        for (Map.Entry<String, BigDecimal> oriEntry : groupOriBalanceSumMap.entrySet()) {
            String groupKey = oriEntry.getKey();
            BigDecimal oriSum = oriEntry.getValue();

            if (oriSum.signum() != 0) {
                continue;
            }
            List<AdjustEntryRecord> records = groupAdjustEntriesMap.get(groupKey);
            if (records == null || records.size() <= 1) {
                continue;
            }
            boolean allOriZero = records.stream().allMatch(r -> r.oriBalWithDc.signum() == 0);
            if (allOriZero) {
                continue;
            }
            // locSum is the group's net local adjustment, taken as debit minus credit.
            BigDecimal locSum = records.stream().map(AdjustEntryRecord::getLocAmountWithDc).reduce(BigDecimal.ZERO, BigDecimal::add);
            if (locSum.signum() == 0) {
                continue;
            }
            AdjustEntryRecord maxRecord = records.stream()
                    .max(Comparator.comparing(r -> r.getLocAmountWithDc().abs()))
                    .orElse(null);
            if (maxRecord == null) {
                continue;
            }

            // With a debit entry of 100 and a credit entry of 97 the sum is 3; the debit entry
            // becomes 100 - 3 = 97, and the group then nets to zero.
            VoucherEntryInfo maxEntry = maxRecord.entry;
            BigDecimal oldLocWithDc = maxRecord.getLocAmountWithDc();

            // newLocWithDc = oldLocWithDc - locSum
            BigDecimal newLocWithDc = oldLocWithDc.subtract(locSum);

            // 按原方向写入字段
            if ("1".equals(maxRecord.dc)) {
                // The new value is written with its sign kept on the entry's original side.
                maxEntry.set(maxRecord.vchLocalDebitField, newLocWithDc);
                maxEntry.set(maxRecord.vchLocalCreditField, BigDecimal.ZERO);
            } else {
                maxEntry.set(maxRecord.vchLocalDebitField, BigDecimal.ZERO);
                maxEntry.set(maxRecord.vchLocalCreditField, newLocWithDc.negate());
            }

            // 同步 sumByCurrencyProfitBalance / sumByCurrencyLossBalance 中对应的 key 的 endLocalSum
            DimensionSumBalacneInfo sumBalance = maxRecord.isLoss
                    ? schemeInfo.getSumByCurrencyLossBalance(maxRecord.mulCurType)
                    : schemeInfo.getSumByCurrencyProfitBalance(maxRecord.mulCurType);

            // The same residue is taken from the P&L sum that the entry fed, so the balancing line
            // built afterwards matches the corrected entries.
            BalanceInfo balanceInfo = (BalanceInfo) sumBalance.getBalances().get(maxRecord.plSumKey);
            if (balanceInfo != null) {
                balanceInfo.subtractEndLocalSum(locSum);
            }
        }
    }
}
