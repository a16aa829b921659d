/*
 * An exchange-adjustment scheme (gl_adjustexchangerate) as the voucher generation reads it: its
 * org's book, the period (the designperiod option, else the book's current period) and its last
 * day as the voucher date, the accounts to revalue and their foreign-currency balances in that
 * period (gl_balance), the rates (the scheme's own rate entries when adjuststyle is "2", else the
 * latest rates of bd_exrate effective on the voucher date), the profit and loss accounts (split
 * when the loss account is another account), the directions, the extra local currencies chosen
 * in mulcuradjust, and the vouchers and balancing sums being built, per currency type.
 */
package kd.fi.gl.finalprocess.info;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.MCT;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.enums.endingprocess.RecordDirection;
import kd.fi.gl.util.CommonAssistUtil;

/**
 * Built once per scheme, and loads its book, period, chosen currencies and rates in the
 * constructor. The vouchers and balancing sums are keyed by currency type: "BaseCurrency" for the
 * book's base currency, or a local-currency configuration's number. Most of these maps fill lazily
 * on first request, so callers that ask twice for the same type get the same object.
 */
public class AdjustSchemeInfo {
    /**
     * The currency-type key of the book's base currency; it is the same string that
     * AmountInfo.Builder gives when no type is set, so amounts and vouchers meet under one key.
     */
    private static final String BASE = "BaseCurrency";
    private final DynamicObject scheme;
    private final OperateOption option;
    private final AccountBookInfo accountBookInfo;
    private final DynamicObject periodDyn;
    /**
     * The enabled local currencies of the org and book type whose numbers are listed in
     * mulcuradjust, in the order the configuration service returns them.
     */
    private final List<LocalCurrencyConfigVO> murCurConfigs = new ArrayList<>();
    /**
     * Amount precision of each chosen configuration's currency, keyed by configuration number and
     * filled in the constructor.
     */
    private final Map<String, Integer> mulCurBaseCurrencyAmtPrecision = new HashMap<>();
    private final VoucherInfo voucherInfo = new VoucherInfo();
    /**
     * Vouchers of the extra currency types; this class only reads it, so a type gets a voucher
     * only once a caller puts one in through getMulCurVoucherInfo.
     */
    private final Map<String, VoucherInfo> mulCurVoucherInfo = new HashMap<>();
    private final Map<String, VoucherInfo> lossVoucherInfo = new HashMap<>();
    private final Map<String, DimensionSumBalacneInfo> profitSums = new HashMap<>();
    private final Map<String, DimensionSumBalacneInfo> lossSums = new HashMap<>();
    /**
     * Rows are target currencies and columns are original currencies; a later put for the same
     * pair replaces the earlier rate.
     */
    private final Table<Long, Long, ExchangeRate> curRateConfig = HashBasedTable.create();

    /**
     * The order of steps matters: the book is needed to find the period and the currencies, and
     * loadRates comes last because it reads murCurConfigs and the period's end date.
     */
    public AdjustSchemeInfo(DynamicObject scheme, OperateOption option) {
        this.scheme = scheme;
        this.option = option;
        accountBookInfo = AccSysUtil.getBookFromAccSys(getOrgId(), scheme.getLong("bookstype_id"));
        // A missing designperiod gives "0", which selects the book's current period; a value that
        // is not a number makes parseLong throw.
        long designPeriod = Long.parseLong(option.getVariableValue("designperiod", "0"));
        periodDyn = BusinessDataServiceHelper.loadSingleFromCache(
                designPeriod > 0 ? designPeriod : accountBookInfo.getCurPeriodId(), "bd_period");
        // Each part is matched whole against configuration numbers, with no trimming, so "a, b"
        // chooses "a" but not " b".
        Set<String> chosen = new HashSet<>(List.of(scheme.getString("mulcuradjust").split(",")));
        for (LocalCurrencyConfigVO config : LocalCurrencyConfigService.queryEnableCurrencies(getOrgId(),
                accountBookInfo.getBookTypeId())) {
            if (chosen.contains(config.getNumber())) {
                murCurConfigs.add(config);
                mulCurBaseCurrencyAmtPrecision.put(config.getNumber(), amtPrecision(currencyId(config)));
            }
        }
        loadRates();
    }

    private long currencyId(LocalCurrencyConfigVO config) {
        return config.getCurrencyId(getOrgId(), accountBookInfo.getBookTypeId());
    }

    private static int amtPrecision(long currencyId) {
        // Each call reads bd_currency from the cache again; nothing is stored here.
        return BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency").getInt("amtprecision");
    }

    /**
     * Only the direct rate is set; the indirect rate is left as ExchangeRate's default.
     */
    private static ExchangeRate rate(BigDecimal value) {
        ExchangeRate rate = new ExchangeRate();
        rate.setDirectRate(value);
        return rate;
    }

    /** Target currency (row) to original currency (column) to rate. */
    private void loadRates() {
        // With adjuststyle "2" the rates come only from the scheme's locentry rows, and bd_exrate
        // is not read at all.
        if ("2".equals(scheme.getString("adjuststyle"))) {
            for (DynamicObject row : scheme.getDynamicObjectCollection("locentry")) {
                long target = row.getLong("tarcur_id");
                // A target of 0 stands for the base currency, so such a row maps the base currency
                // to the row's original currency.
                curRateConfig.put(target == 0 ? getBaseCurrencyId() : target, row.getLong("loccurrency_id"),
                        rate(row.getBigDecimal("rate")));
            }
            return;
        }
        // Rates are fetched for the base currency and for every chosen local currency, each as a
        // target.
        Set<Long> targets = new HashSet<>();
        targets.add(getBaseCurrencyId());
        murCurConfigs.forEach(config -> targets.add(currencyId(config)));
        for (DynamicObject row : QueryServiceHelper.query("bd_exrate", "orgcur,cur,excval", new QFilter[]{
                new QFilter("orgcur", "in", targets), new QFilter("effectdate", "<=", getBizDate())}, "effectdate")) {
            // Rows are sorted by effectdate ascending, so each later row overwrites the earlier
            // one and each pair ends with the latest rate effective on or before the voucher date;
            // for example, rates effective on the 1st and the 15th with a voucher date of the 31st
            // leave the 15th's rate.
            curRateConfig.put(row.getLong("orgcur"), row.getLong("cur"), rate(row.getBigDecimal("excval")));
        }
    }

    public DynamicObject getDataEntity() {
        return scheme;
    }

    public String getNumber() {
        return scheme.getString("number");
    }

    public String getPageId() {
        return option.getVariableValue("pageid", "");
    }

    public Long getOrgId() {
        return scheme.getLong("org_id");
    }

    public AccountBookInfo getAccountBookInfo() {
        return accountBookInfo;
    }

    public DynamicObject getPeriodDyn() {
        return periodDyn;
    }

    /** The last day of the period. */
    public Date getBizDate() {
        return periodDyn.getDate("enddate");
    }

    public String getVoucherDesc() {
        return scheme.getString("description");
    }

    public long getVoucherTypeId() {
        return scheme.getLong("vouchertype_id");
    }

    public Long getBaseCurrencyId() {
        return accountBookInfo.getBaseCurrencyId();
    }

    public int getBaseCurrencyAmtPrecision() {
        return amtPrecision(getBaseCurrencyId());
    }

    public int getBaseCurrencyAmtPrecision(String mulCurType) {
        // Any type other than BASE must be a chosen configuration number; a type not in the map
        // yields null, and unboxing that null to int throws NullPointerException.
        return BASE.equals(mulCurType) ? getBaseCurrencyAmtPrecision() : mulCurBaseCurrencyAmtPrecision.get(mulCurType);
    }

    public Map<String, Integer> getMulCurBaseCurrencyAmtPrecision() {
        return mulCurBaseCurrencyAmtPrecision;
    }

    public boolean enableMulCur() {
        // True only when at least one configuration named in mulcuradjust is enabled for the org
        // and book type.
        return !murCurConfigs.isEmpty();
    }

    public List<LocalCurrencyConfigVO> getMurCurConfigs() {
        return murCurConfigs;
    }

    public Table<Long, Long, ExchangeRate> getCurRateConfig() {
        return curRateConfig;
    }

    /** The accounts' foreign-currency balances of the period, debit minus credit, with the account's direction as acctdc. */
    public DataSet getBalance() {
        StringBuilder select = new StringBuilder(
                "account accountid,assgrp,currency,measureunit,account.dc acctdc,endfor,endlocal");
        // Each chosen currency type adds its own end-balance column, and each common assist adds
        // its field, numbered from 1.
        for (LocalCurrencyConfigVO config : murCurConfigs) {
            select.append(',').append(config.getBalanceField(MCT.END).getMetaId());
        }
        for (int i = 1; i <= getComAssistCount(); i++) {
            select.append(',').append(CommonAssistUtil.getComassistField(i));
        }
        List<Long> accountIds = new ArrayList<>();
        scheme.getDynamicObjectCollection("accounts").forEach(a -> accountIds.add(a.getLong("fbasedataid_id")));
        // A gl_balance row stands for the periods from period to endperiod, so the two bounds pick
        // the row in force in the scheme's period; balances in the base currency are left out.
        return QueryServiceHelper.queryDataSet(getClass().getName(), "gl_balance", select.toString(), new QFilter[]{
                new QFilter("org", "=", getOrgId()), new QFilter("booktype", "=", accountBookInfo.getBookTypeId()),
                new QFilter("period", "<=", periodDyn.getLong("id")), new QFilter("endperiod", ">=", periodDyn.getLong("id")),
                new QFilter("account", "in", accountIds),
                new QFilter("currency", "!=", getBaseCurrencyId())}, "account,currency");
    }

    public int getComAssistCount() {
        return ComAssistTable.getCommonAssists(getOrgId(), accountBookInfo.getBookTypeId()).size();
    }

    /** "1": the adjustment goes against the account's direction; "2": gains debit, losses credit; else the account's direction. */
    public String getAccDirectionType() {
        return scheme.getString("accdirectiontype");
    }

    public RecordDirection getPLAccountRecordDirection() {
        return RecordDirection.of(scheme.getString("pldirection"));
    }

    public Long getProfitAccountId() {
        return scheme.getLong("profitaccount_id");
    }

    public Long getLossAccountId() {
        return isSplitProfitAndLoss() ? scheme.getLong("lossaccount_id") : getProfitAccountId();
    }

    public boolean isSplitProfitAndLoss() {
        // The scheme is split only when a loss account is set and differs from the profit account;
        // a loss account of 0, or one equal to the profit account, books gains and losses together
        // on the profit account.
        long loss = scheme.getLong("lossaccount_id");
        return loss != 0 && loss != getProfitAccountId();
    }

    public long getProfitAssgrpId() {
        return scheme.getLong("profitassgrp_id");
    }

    public long getLossAssgrpId() {
        // Falls back to the profit assist group for the same reason that the loss account falls
        // back.
        return isSplitProfitAndLoss() ? scheme.getLong("lossassgrp_id") : getProfitAssgrpId();
    }

    public List<String> getProfitAccountFlexs() {
        return flexs(getProfitAccountId());
    }

    public List<String> getLossAccountFlexs() {
        return flexs(getLossAccountId());
    }

    /** The flex fields of the account's dimensions. */
    private static List<String> flexs(long accountId) {
        List<String> flexs = new ArrayList<>();
        // The query returns one row per check item of the account; rows with a null or empty
        // flexfield are skipped.
        for (DynamicObject row : QueryServiceHelper.query("bd_accountview", "checkitementry.asstactitem.flexfield flexfield",
                new QFilter[]{new QFilter("id", "=", accountId)})) {
            if (row.getString("flexfield") != null && !row.getString("flexfield").isEmpty()) {
                flexs.add(row.getString("flexfield"));
            }
        }
        return flexs;
    }

    public boolean existsCurrencyIdInProfitAccountCurrencyIds(Long currencyId) {
        return accountTakes(getProfitAccountId(), currencyId);
    }

    public boolean existsCurrencyIdInLossAccountCurrencyIds(Long currencyId) {
        return accountTakes(getLossAccountId(), currencyId);
    }

    /** True when the account keeps amounts in the currency: all currencies, or the listed ones. */
    private static boolean accountTakes(long accountId, long currencyId) {
        DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview");
        String acctCurrency = account.getString("acctcurrency");
        // Because && binds tighter than ||, "allcurrency" takes any currency, "descurrency" takes
        // only the currencies listed in currencyentry, and any other setting takes none.
        return "allcurrency".equals(acctCurrency) || "descurrency".equals(acctCurrency) && account
                .getDynamicObjectCollection("currencyentry").stream().anyMatch(c -> c.getLong("currency_id") == currencyId);
    }

    public VoucherInfo getVoucherInfo() {
        return voucherInfo;
    }

    public VoucherInfo getVoucherInfo(String mulCurType) {
        // BASE selects the main voucher; any other type is looked up in mulCurVoucherInfo.
        return BASE.equals(mulCurType) ? voucherInfo : mulCurVoucherInfo.get(mulCurType);
    }

    public Map<String, VoucherInfo> getMulCurVoucherInfo() {
        return mulCurVoucherInfo;
    }

    public VoucherInfo getLossVoucherInfo() {
        return getLossVoucherInfo(BASE);
    }

    /** A voucher of its own (with the profit voucher's head) when profit and loss are split, else the profit voucher. */
    public VoucherInfo getLossVoucherInfo(String mulCurType) {
        if (!isSplitProfitAndLoss()) {
            return getVoucherInfo(mulCurType);
        }
        // Made on the first request for a type and reused after that, so all loss lines of the
        // type land on one voucher.
        return lossVoucherInfo.computeIfAbsent(mulCurType, type -> getVoucherInfo(type).copy());
    }

    public DimensionSumBalacneInfo getSumByCurrencyProfitBalance() {
        return getSumByCurrencyProfitBalance(BASE);
    }

    public DimensionSumBalacneInfo getSumByCurrencyProfitBalance(String mulCurType) {
        // Sums are created empty on first use for each currency type.
        return profitSums.computeIfAbsent(mulCurType, type -> new DimensionSumBalacneInfo());
    }

    public DimensionSumBalacneInfo getSumByCurrencyLossBalance() {
        return getSumByCurrencyLossBalance(BASE);
    }

    /** The loss sums of their own when profit and loss are split, else the profit sums. */
    public DimensionSumBalacneInfo getSumByCurrencyLossBalance(String mulCurType) {
        // When not split, the loss and profit updates share one sum, so gains and losses net into
        // a single balancing line.
        return isSplitProfitAndLoss() ? lossSums.computeIfAbsent(mulCurType, type -> new DimensionSumBalacneInfo())
                : getSumByCurrencyProfitBalance(mulCurType);
    }
}
