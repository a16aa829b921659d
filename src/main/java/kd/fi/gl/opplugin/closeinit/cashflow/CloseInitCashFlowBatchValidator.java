/*
 * Checks, org by org, that the net cash increase built from initial cash-flow entries equals the
 * one built from cash-account balances, for one group of account books that share book type,
 * account table and current period. validate runs four steps in a fixed order.
 * prepareAmountAggregator creates four aggregators per org and registers their key calculators;
 * these cover original and local currency on both the balance side and the cash-flow side. The two
 * accumulate methods then query rows and add amounts into those aggregators. doCompare diffs the
 * cash-flow side against the balance side. The aggregator maps are the state the steps share, and
 * accumulation looks up each row's org without a null check, so the maps must be filled first.
 */
package kd.fi.gl.opplugin.closeinit.cashflow;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.service.comassist.CommonAssistField;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.comassist.model.ComAssistAdapter;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.enums.CashFlowOriginalCurrencyEnableState;
import kd.fi.gl.interfaces.service.IBaseDataService;
import kd.fi.gl.interfaces.service.cf.ICashFlowOriginalCurrencyService;
import kd.fi.gl.opplugin.closeinit.cashflow.sumkey.ICloseInitSumKey;
import kd.fi.gl.opplugin.closeinit.cashflow.sumkey.ICloseInitSumKeyCalc;
import kd.fi.gl.opplugin.closeinit.cashflow.sumkey.impl.ComAssistCloseInitSumKeyCalc;
import kd.fi.gl.opplugin.closeinit.cashflow.sumkey.impl.CurrencyCloseInitSumKeyCalc;
import kd.fi.gl.opplugin.closeinit.cashflow.sumkey.impl.DefaultCloseInitSumKeyCalc;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.AmountDimensionalMap;
import kd.fi.gl.util.GLApp;

import org.apache.commons.lang3.tuple.Triple;

public class CloseInitCashFlowBatchValidator {

    /**
     * Columns every balance query reads; the keys of the common assist fields are appended per
     * group so the sum key calculators can read them from each row.
     */
    private static final String BALANCE_FIXED_SELECTOR = "org,currency," +
            "beginlocal,beginfor,endlocal,endfor," +
            "yeardebitlocal,yeardebitfor,yearcreditlocal,yearcreditfor";

    /**
     * Columns every initial cash-flow query reads; the item direction is aliased so each row can
     * be signed as inflow or outflow.
     */
    private static final String INIT_CASH_FLOW_FIXED_SELECTOR =
            "org,oricurrency,currency,yearamount,yearamountfor,cfitem.direction direction";

    private final CloseInitCashFlowGroupByParam groupByParam;


    /**
     * The four maps share the same org keys, all filled in prepareAmountAggregator; doCompare
     * pairs the two original-currency maps with each other and the two local-currency maps with
     * each other.
     */
    private final Map<Long, AmountAggregator> oriBalanceAmountMapByOrg = new HashMap<>(2);

    private final Map<Long, AmountAggregator> locBalanceAmountMapByOrg = new HashMap<>(2);

    private final Map<Long, AmountAggregator> oriInitCashFlowAmountMapByOrg = new HashMap<>(2);

    private final Map<Long, AmountAggregator> locInitCashFlowAmountMapByOrg = new HashMap<>(2);

    private ICashFlowOriginalCurrencyService cashFlowOriginalCurrencyService =
            GLServiceFactory.getService(ICashFlowOriginalCurrencyService.class);

    private IBaseDataService baseDataService = GLServiceFactory.getService(IBaseDataService.class);

    public CloseInitCashFlowBatchValidator(CloseInitCashFlowGroupByParam groupByParam) {
        this.groupByParam = groupByParam;
    }

    /**
     * Returns error messages keyed by org id, and an org with no differences has no entry. The
     * order matters because both accumulate steps call get on aggregators that only the first step
     * creates.
     */
    public Multimap<Long, String> validate() {
        prepareAmountAggregator();
        accumulateBalanceAmount();
        accmulateInitCashFlowAmount();
        return doCompare();
    }

    /**
     * Runs one balance query per group of orgs, reading only leaf cash accounts; start and end
     * period are both the group's current period, so the query covers that single period.
     */
    private void accumulateBalanceAmount() {
        // 不同组织的核算项目字段使用范围可能不一致，按公共辅助核算项目分组查询余额
        Map<List<CommonAssistField>, Set<Long>> balanceCommonAssistKeys =
                ComAssistAdapter.getBalanceCommonAssistFields(groupByParam.getOrgIds(),
                        Collections.singletonList(this.groupByParam.getBookTypeId()));
        for (Map.Entry<List<CommonAssistField>, Set<Long>>
                balancedComAssistsToOrgIds : balanceCommonAssistKeys.entrySet()) {
            List<CommonAssistField> balancedComAssists = balancedComAssistsToOrgIds.getKey();
            Set<Long> orgIds = balancedComAssistsToOrgIds.getValue();
            if (orgIds.isEmpty()) {
                continue;
            }
            String balanceSelector = BALANCE_FIXED_SELECTOR;
            // With no balanced assist fields the fixed columns alone are read; otherwise the keys
            // are appended comma-joined.
            if (!balancedComAssists.isEmpty()) {
                balanceSelector += ',' + balancedComAssists.stream().map(CommonAssistField::getKey)
                        .collect(Collectors.joining(","));
            }

            QueryParam balanceQueryParam = new QueryParam();
            balanceQueryParam.setOnlyLeafAcctBal(true);
            balanceQueryParam.setAccountFilter(AccountUtils.buildCashAccountQFilter());
            balanceQueryParam.setQueryOrder("org");

            try (DataSet balanceDataSet = BalanceQueryExecutor.getInstance().getBalance(
                    balanceSelector, orgIds.toArray(new Long[0]), this.groupByParam.getBookTypeId(),
                    this.groupByParam.getAccountTableId(),
                    this.groupByParam.getPeriodId(), this.groupByParam.getPeriodId(),
                    balanceQueryParam
            )) {
                for (Row row : balanceDataSet) {
                    Long orgId = row.getLong("org");
                    // For example, beginlocal 100, yeardebitlocal 50, yearcreditlocal 20 and endlocal
                    // 110 give 100 + 50 - 20 - 110 = 20; the original-currency columns are combined
                    // the same way.
                    BigDecimal localBalanceAmount = row
                            .getBigDecimal("beginlocal")
                            .add(row.getBigDecimal("yeardebitlocal"))
                            .subtract(row.getBigDecimal("yearcreditlocal"))
                            .subtract(row.getBigDecimal("endlocal"));
                    BigDecimal oriBalanceAmount = row
                            .getBigDecimal("beginfor")
                            .add(row.getBigDecimal("yeardebitfor"))
                            .subtract(row.getBigDecimal("yearcreditfor"))
                            .subtract(row.getBigDecimal("endfor"));
                    // Every org in the result needs an aggregator from prepareAmountAggregator, or get
                    // returns null and this line throws.
                    locBalanceAmountMapByOrg.get(orgId).accumulateAmount(localBalanceAmount, row);
                    oriBalanceAmountMapByOrg.get(orgId).accumulateAmount(oriBalanceAmount, row);
                }
            }
        }
    }

    /**
     * Uses the same assist-field grouping and selector extension as the balance step, but reads
     * gl_initcashflow rows for the group's orgs and book type where tabdelete is false and
     * cfitem.type is "1".
     */
    private void accmulateInitCashFlowAmount() {
        Map<List<CommonAssistField>, Set<Long>> balanceCommonAssistKeys =
                ComAssistAdapter.getBalanceCommonAssistFields(groupByParam.getOrgIds(),
                        Collections.singletonList(this.groupByParam.getBookTypeId()));
        for (Map.Entry<List<CommonAssistField>, Set<Long>> balancedComAssistsToOrgIds :
                balanceCommonAssistKeys.entrySet()) {
            List<CommonAssistField> balancedComAssists = balancedComAssistsToOrgIds.getKey();
            Set<Long> orgIds = balancedComAssistsToOrgIds.getValue();
            if (orgIds.isEmpty()) {
                continue;
            }
            String initCashFlowSelector = INIT_CASH_FLOW_FIXED_SELECTOR;
            if (!balancedComAssists.isEmpty()) {
                initCashFlowSelector += ',' + balancedComAssists.stream()
                        .map(CommonAssistField::getKey).collect(Collectors.joining(","));
            }

            QFilterBuilder qFilterBuilder =
                    new QFilterBuilder()
                            .add("org", "in", orgIds)
                            .add("booktype", "=", this.groupByParam.getBookTypeId())
                            .add("tabdelete", "=", Boolean.FALSE)
                            .add("cfitem.type", "=", "1");
            // try-with-resources closes the dataset once all rows have been iterated or an
            // exception is thrown.
            try (DataSet initCashFlowDataSet =
                         QueryServiceHelper.queryDataSet(this.getClass().getName()
                                         + ".accmulateInitCashFlowAmount", "gl_initcashflow",
                                 initCashFlowSelector, qFilterBuilder.toArray(new QFilter[0]),
                                 "org");
                 ) {
                for (Row row : initCashFlowDataSet) {
                    Long orgId = row.getLong("org");
                    // Direction "i" keeps the sign and any other value, null included, negates it;
                    // yearamount 30 with a direction other than "i" accumulates -30.
                    BigDecimal cof = "i".equals(row.getString("direction")) ? BigDecimal.ONE :
                            BigDecimal.ONE.negate();
                    BigDecimal localInitCashFlowAmount = row.getBigDecimal("yearamount");
                    BigDecimal oriInitCashFlowAmount = row.getBigDecimal("yearamountfor");
                    locInitCashFlowAmountMapByOrg.get(orgId)
                            .accumulateAmount(localInitCashFlowAmount.multiply(cof), row);
                    oriInitCashFlowAmountMapByOrg.get(orgId)
                            .accumulateAmount(oriInitCashFlowAmount.multiply(cof), row);
                }
            }
        }

    }

    /**
     * Balance aggregators derive keys with calcBalanceKey and cash-flow aggregators with
     * calcInitCashFlowKey, so one calculator object yields comparable keys from both row shapes.
     */
    private void prepareAmountAggregator() {
        Map<ComAssistTable, Set<Long>> comAssistTableToOrgIds =
                ComAssistAdapter.getComAssistTableToOrgIds(
                        groupByParam.getOrgIds(), Collections.singletonList(this.groupByParam.getBookTypeId())
                );
        for (Map.Entry<ComAssistTable, Set<Long>> comAssistTableSetEntry :
                comAssistTableToOrgIds.entrySet()) {
            ComAssistTable comAssistTable = comAssistTableSetEntry.getKey();
            Set<Long> orgIds = comAssistTableSetEntry.getValue();

            if (orgIds.isEmpty()) {
                continue;
            }

            // put replaces any earlier aggregator for the org, so each org ends with exactly one
            // aggregator per map.
            for (Long orgId : orgIds) {
                oriBalanceAmountMapByOrg.put(orgId, new AmountAggregator(ICloseInitSumKeyCalc::calcBalanceKey));
                locBalanceAmountMapByOrg.put(orgId, new AmountAggregator(ICloseInitSumKeyCalc::calcBalanceKey));
                oriInitCashFlowAmountMapByOrg.put(orgId,
                        new AmountAggregator(ICloseInitSumKeyCalc::calcInitCashFlowKey));
                locInitCashFlowAmountMapByOrg.put(orgId,
                        new AmountAggregator(ICloseInitSumKeyCalc::calcInitCashFlowKey));
            }

            // A table without balanced common assists groups local amounts with the default
            // calculator; otherwise the calculator is built from the table.
            ICloseInitSumKeyCalc<? extends ICloseInitSumKey> localSumKeyCalc;
            if (comAssistTable.getBalancedCommonAssists().isEmpty()) {
                localSumKeyCalc = new DefaultCloseInitSumKeyCalc();
            } else {
                localSumKeyCalc = new ComAssistCloseInitSumKeyCalc(comAssistTable);
            }
            // Each local-currency aggregator of this table's orgs gets this calculator, so local
            // amounts are always accumulated and compared.
            for (Long orgId : orgIds) {
                locBalanceAmountMapByOrg.get(orgId).addSumKeyCalc(localSumKeyCalc);
                locInitCashFlowAmountMapByOrg.get(orgId).addSumKeyCalc(localSumKeyCalc);
            }

            // Original-currency aggregators get a currency-keyed calculator only when the state is
            // ENABLED_WITH_BALANCE_CHECK. Otherwise their calculator list stays empty and
            // accumulateAmount adds nothing to them.
            for (Long orgId : orgIds) {
                CashFlowOriginalCurrencyEnableState cashFlowOriginalCurrencyEnableState =
                        cashFlowOriginalCurrencyService.determineEnableState(
                                orgId, this.groupByParam.getBookTypeId(), this.groupByParam.getPeriodId()
                        );
                if (CashFlowOriginalCurrencyEnableState.ENABLED_WITH_BALANCE_CHECK ==
                        cashFlowOriginalCurrencyEnableState) {
                    oriBalanceAmountMapByOrg.get(orgId).addSumKeyCalc(new CurrencyCloseInitSumKeyCalc());
                    oriInitCashFlowAmountMapByOrg.get(orgId)
                            .addSumKeyCalc(new CurrencyCloseInitSumKeyCalc());
                }
            }

        }
    }

    /**
     * For each org, adds one message per triple that allDifferenceWith returns, naming the org and
     * the differing key's description; original currency is checked before local currency.
     * HashMultimap keeps only one copy of an identical message for the same org.
     */
    private Multimap<Long, String> doCompare() {
        Multimap<Long, String> result = HashMultimap.create();
        for (Long orgId : groupByParam.getOrgIds()) {

            AmountDimensionalMap<ICloseInitSumKey> oriInitCashFlowAmountMap =
                    oriInitCashFlowAmountMapByOrg.get(orgId).amountDimensionalMap;
            AmountDimensionalMap<ICloseInitSumKey> oriBalanceAmountMap =
                    oriBalanceAmountMapByOrg.get(orgId).amountDimensionalMap;
            for (Triple<ICloseInitSumKey, BigDecimal, BigDecimal> oriAmountTriple
                    : oriInitCashFlowAmountMap.allDifferenceWith(oriBalanceAmountMap)) {
                result.put(orgId, ResManager.loadKDString(
                        "%1$s：%2$s根据主表项目计算的“现金及现金等价物净增加额”（原币）不等于"
                                + "根据科目计算的净增加额（原币），不允许结束现金流量初始化。",
                        "CloseInitCashFlowBatchValidator_0",
                        GLApp.instance.oppluginModule(),
                        getOrgNameById(orgId),
                        oriAmountTriple.getLeft().getDesctiption()
                ));
            }


            AmountDimensionalMap<ICloseInitSumKey> locInitCashFlowAmountMap =
                    locInitCashFlowAmountMapByOrg.get(orgId).amountDimensionalMap;
            AmountDimensionalMap<ICloseInitSumKey> locBalanceAmountMap =
                    locBalanceAmountMapByOrg.get(orgId).amountDimensionalMap;

            for (Triple<ICloseInitSumKey, BigDecimal, BigDecimal> locAmountTriple
                    : locInitCashFlowAmountMap.allDifferenceWith(locBalanceAmountMap)) {
                // The local-currency message has its own resource key, so both kinds of mismatch
                // can be reported for one org.
                result.put(orgId, ResManager.loadKDString(
                        "%1$s：%2$s根据主表项目计算的“现金及现金等价物净增加额”（本位币）不等于"
                                + "根据科目计算的净增加额（本位币），不允许结束现金流量初始化。",
                        "CloseInitCashFlowBatchValidator_1",
                        GLApp.instance.oppluginModule(),
                        getOrgNameById(orgId),
                        locAmountTriple.getLeft().getDesctiption()
                ));
            }
        }
        return result;
    }

    /**
     * Looks up one org's name in bos_org through the base data service; it is called once for
     * every message added.
     */
    private String getOrgNameById(Long orgId) {
        return baseDataService.batchGetNameById(
                "bos_org", Sets.newHashSet(orgId)).get(orgId);
    }

    /**
     * Sums amounts by key. For each registered calculator, calculator turns the row into a key and
     * the amount is added under that key, so with two calculators one row counts in two buckets.
     */
    private static class AmountAggregator {

        private final AmountDimensionalMap<ICloseInitSumKey> amountDimensionalMap = new AmountDimensionalMap<>();

        private final List<ICloseInitSumKeyCalc<? extends ICloseInitSumKey>> sumKeyCalcList = new ArrayList<>(2);

        /**
         * A method reference choosing which ICloseInitSumKeyCalc method derives the key from a
         * row, which lets balance rows and cash-flow rows use different key logic.
         */
        private final BiFunction<ICloseInitSumKeyCalc<? extends ICloseInitSumKey>, Row,
                ICloseInitSumKey> calculator;


        private AmountAggregator(BiFunction<ICloseInitSumKeyCalc<? extends ICloseInitSumKey>, Row,
                ICloseInitSumKey> calculator) {
            this.calculator = calculator;
        }

        public void addSumKeyCalc(ICloseInitSumKeyCalc<? extends ICloseInitSumKey> sumKeyCalc) {
            sumKeyCalcList.add(sumKeyCalc);
        }

        /**
         * With an empty calculator list this adds nothing, which is what leaves original-currency
         * aggregators empty when the currency check is off.
         */
        private void accumulateAmount(BigDecimal amount, Row row) {
            for (ICloseInitSumKeyCalc<? extends ICloseInitSumKey> sumKeyCalc : this.sumKeyCalcList) {
                ICloseInitSumKey sumKey = calculator.apply(sumKeyCalc, row);
                amountDimensionalMap.accumulate(amount, sumKey);
            }
        }
    }

}
