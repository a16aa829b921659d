/*
 * Base class for voucher validators. It runs a fixed chain of checks on each voucher and keeps
 * lazily built, per-instance caches for accounts, cash flow items, descriptive flexes, books,
 * periods, open periods and account table ids. init must run before validateHandle, because it
 * creates the message builder that every stage appends to. validateHandle checks reversal data on
 * save, then book, period and dates, then the subclass's baseValidate and entryValidate, and it
 * stops at the first stage that leaves error text. The preRead and build*Repository methods let
 * subclasses fill the caches in bulk before the per-voucher lookups.
 */
package kd.fi.gl.voucher.validate;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.lock.IShareLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.cache.IdDynCache;
import kd.fi.gl.cache.IdDynCacheWrapper;
import kd.fi.gl.cache.MapCache;
import kd.fi.gl.common.VoucherAgainst;
import kd.fi.gl.common.VoucherOpOption;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.util.DateUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.OrgBookTypeUtil;
import kd.fi.gl.validate.flex.AccountFlexValueValidateService;
import kd.fi.gl.validate.flex.CashFlowItemFlexValueValidateService;
import kd.fi.gl.voucher.option.VoucherOption;

public abstract class BaseVoucherValidator extends AbstractBaseVoucherValidator {
    /**
     * 账簿缓存查询字段
     */
    private static final String BOOK_SELECT =
            "basecurrency.name,curperiod.id,curperiod.begindate,curperiod.enddate,"
                    + "curperiod.name,curperiod.number,curperiod.periodnumber,curperiod.periodyear,"
                    + "defaultvouchertype.name,ismainbook,name,number,periodtype.number,enable,isbudget,cashinitperiod,isendinitcashflow";

    /**
     * 期间缓存查询字段
     */
    private static final String PERIOD_SELECT =
            "id,begindate,enddate,name,number,periodnumber,periodyear,isadjustperiod,periodtype.id";

    /**
     * Read once, when the validator is created. When it is true, the check that bizdate is not
     * later than bookeddate is skipped.
     */
    private final boolean entryBizDateEnabled = GLServiceFactory.getService(IVoucherBizDateService.class).isEntryBizDateEnabled();

    private VoucherOption voucherOpOption;
    /**
     * 辅助核算校验器
     */
    private AccountFlexValueValidateService accountFlexValueValidateService;

    /**
     * 现金辅助核算校验器
     */
    private CashFlowItemFlexValueValidateService cashFlowItemFlexValueValidateService;

    /**
     * 批处理会话级缓存
     */
    private IdDynCacheWrapper<AccountWrapper> accCache;
    /**
     * 现金项目缓存
     */
    private IdDynCacheWrapper<CfMainItemWrapper> cfMainItemCache;
    /**
     * 开放期间缓存
     */
    private MapCache<String, List<Long>> openedPeriodCache;
    private IdDynCache bookDynCache;
    private IdDynCache periodDynCache;
    private MapCache<String, Long> accTabIdCache;

    /**
     * 描述辅助项动态对象缓存
     */
    private IdDynCacheWrapper<DescFlexesWrapper> descFlexesCache;

    /**
     * Held per instance, since SimpleDateFormat is not thread-safe. It only renders dates inside
     * error messages.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * 凭证校验错误消息构建器
     */
    private VoucherValidateMsgBuilder msgBuilder;

    /**
     * Built once from getOption on first use, so later changes to the option are not seen.
     */
    protected VoucherOption getVoucherOpOption() {
        if (voucherOpOption == null) {
            voucherOpOption = new VoucherOption(getOption());
        }
        return voucherOpOption;
    }

    protected AccountFlexValueValidateService getAccountFlexValueValidateService() {
        if (accountFlexValueValidateService == null) {
            accountFlexValueValidateService = new AccountFlexValueValidateService();
        }
        return accountFlexValueValidateService;
    }

    protected CashFlowItemFlexValueValidateService getCashFlowItemFlexValueValidateService() {
        if (cashFlowItemFlexValueValidateService == null) {
            cashFlowItemFlexValueValidateService = new CashFlowItemFlexValueValidateService();
        }
        return cashFlowItemFlexValueValidateService;
    }

    /**
     * 会话级科目缓存
     */
    protected IdDynCacheWrapper<AccountWrapper> getAccCache() {
        if (accCache == null) {
            // Starts with no preloaded ids. buildAccountRepository can later fill this same
            // instance in bulk.
            accCache = new IdDynCacheWrapper<>(Collections.emptyList(), "bd_accountview", AccountWrapper.SELECT_FIELDS, AccountWrapper::create);
        }
        return accCache;
    }

    protected IdDynCacheWrapper<CfMainItemWrapper> getCfMainItemCache() {
        if (cfMainItemCache == null) {
            cfMainItemCache = new IdDynCacheWrapper<>(Collections.emptyList(), "gl_cashflowitem", CfMainItemWrapper.SELECT_FIELDS, CfMainItemWrapper::create);
        }
        return cfMainItemCache;
    }

    protected MapCache<String, List<Long>> getOpenedPeriodCache() {
        if (null == openedPeriodCache) {
            // The key comes from OrgBookTypeUtil.createGroupKey(org, bookType), and the loader
            // splits it back into that pair. As a result, open periods are fetched once for each
            // org and book type pair.
            openedPeriodCache = new MapCache<>(new HashMap<>(2), key -> {
                Tuple<Long, Long> orgIdBookTypeId = OrgBookTypeUtil.getOrgIdBookTypeIdTupleByGroupKey(key);
                return GLUtil.getOpenPeriod(orgIdBookTypeId.item1, orgIdBookTypeId.item2);
            });
        }
        return openedPeriodCache;
    }

    protected IdDynCache getBookDynCache() {
        if (bookDynCache == null) {
            bookDynCache = new IdDynCache(2, "gl_accountbook", BOOK_SELECT);
        }
        return bookDynCache;
    }

    protected IdDynCache getPeriodDynCache() {
        if (periodDynCache == null) {
            periodDynCache = new IdDynCache(8, "bd_period", PERIOD_SELECT);
        }
        return periodDynCache;
    }

    protected MapCache<String, Long> getAccTabIdCache() {
        if (accTabIdCache == null) {
            accTabIdCache = new MapCache<>(new HashMap<>(2), key -> {
                // The key must split into three ids, which are passed in order to
                // getCurPeriodAccountTableId.
                Long[] idArr = OrgBookTypeUtil.getIdArrayFromKeySplit(key);
                return AccountRefUtils.getCurPeriodAccountTableId(idArr[0], idArr[1], idArr[2]);
            });
        }
        return accTabIdCache;
    }

    protected IdDynCacheWrapper<DescFlexesWrapper> getDescFlexesCache() {
        if (descFlexesCache == null) {
            descFlexesCache = new IdDynCacheWrapper<>(Collections.emptyList(), "bd_desc_flexes",
                    DescFlexesWrapper.SELECT_FIELDS, DescFlexesWrapper::create);
        }
        return descFlexesCache;
    }

    /**
     * 读取操作参数中的编辑标识并写入凭证操作选项
     *
     * @return 编辑标识
     */
    protected boolean editAction() {
        // Defaults to "false" when the variable is absent. Boolean.parseBoolean turns any text
        // other than "true", in any case, into false.
        String editActionStr = getOption().getVariableValue("edit_action", Boolean.FALSE.toString());
        boolean editAction = Boolean.parseBoolean(editActionStr);
        VoucherOpOption.setEditAction(editAction);
        return VoucherOpOption.isEditAction();
    }

    protected VoucherValidateMsgFormatter getMsgFormtter() {
        return VoucherValidateMsgFormatter.get();
    }

    protected VoucherValidateMsgBuilder getMsgBuilder() {
        // Null until init has run.
        return msgBuilder;
    }

    /**
     * 每次校验前初始化消息构建器，避免错误信息累积
     */
    @Override
    public void init() {
        msgBuilder = new VoucherValidateMsgBuilder();
    }

    void validateHandle(ExtendedDataEntity dataEntity, Map<Long, String> map) {
        DynamicObject vo = dataEntity.getDataEntity();

        // Reversal data is checked only for the save operation. editAction runs first so that the
        // edit flag in VoucherOpOption is set before saveValidator is called.
        if (vo.getBoolean("isreverse") && "save".equals(getOperateKey())) {
            editAction();
            //携带冲销信息,需要校验
            msgBuilder.appendErrorMsg(VoucherAgainst.saveValidator(vo, true, VoucherAgainst.isFromDapOption(getOption())));
        }

        // After each stage the text collected so far is reported and the method returns, so later
        // stages never run on a voucher that has already failed.
        if (msgBuilder.getErrorMsg().length() > 0) {
            addMessage(dataEntity, msgBuilder.getErrorMsg().toString(), ErrorLevel.Error);
            return;
        }

        checkPeriodAndBizData(vo);

        if (msgBuilder.getErrorMsg().length() > 0) {
            addMessage(dataEntity, msgBuilder.getErrorMsg().toString(), ErrorLevel.Error);
            return;
        }

        // map is passed unchanged to the subclass.
        baseValidate(vo, map);

        if (msgBuilder.getErrorMsg().length() > 0) {
            addMessage(dataEntity, msgBuilder.getErrorMsg().toString(), ErrorLevel.Error);
            return;
        }

        entryValidate(dataEntity);

        if (msgBuilder.getErrorMsg().length() > 0) {
            addMessage(dataEntity, msgBuilder.getErrorMsg().toString(), ErrorLevel.Error);
        }
    }

    public abstract void entryValidate(ExtendedDataEntity dataEntity);

    protected abstract void baseValidate(DynamicObject voucher, Map<Long, String> map);

    /**
     * Runs the checks in order: book present, period present, book enabled, book has a current
     * period, period open, booked date inside the period, business date not after booked date. The
     * first failure appends one message and returns. Only when all pass are the dates written
     * back, truncated to the start of the day.
     */
    protected void checkPeriodAndBizData(DynamicObject vchDyn) {
        String invoiceNum = getInvoiceNum(vchDyn);
        DynamicObject bookDynOnVch = vchDyn.getDynamicObject("book");
        if (bookDynOnVch == null) {
            msgBuilder.appendErrorMsg(String.format(ResManager.loadKDString("%s核算组织对应账簿不存在，请先在核算体系维护对应账簿。", "BaseVoucherValidator_0",
                    GLApp.instance.oppluginModule()), invoiceNum));
            return;
        }
        DynamicObject periodDynOnVch = vchDyn.getDynamicObject("period");
        if (periodDynOnVch == null) {
            msgBuilder.appendErrorMsg(String.format(ResManager.loadKDString("%s记账期间为空。", "BaseVoucherValidator_3",
                    GLApp.instance.oppluginModule()), invoiceNum));
            return;
        }

        long bookIdOnVch = bookDynOnVch.getLong("id");
        if (!bookDynOnVch.getBoolean("enable")) {
            msgBuilder.appendErrorMsg(ResManager.loadKDString("无法保存已禁用账簿的凭证。", "BaseVoucherValidator_2",
                    GLApp.instance.oppluginModule()));
            return;
        }

        long curPeriodId = bookDynOnVch.getLong("curperiod_id");
        // A curperiod_id of 0 means the book has no current period, and the book id is put in the
        // message.
        if (curPeriodId == 0) {
            msgBuilder.appendErrorMsg(String.format(ResManager.loadKDString("%1$s[(%2$s)]账簿无法获取当前期间。",
                    "BaseVoucherValidator_7", GLApp.instance.oppluginModule()),
                    invoiceNum, bookIdOnVch));
            return;
        }
        long periodIdOnVch = periodDynOnVch.getLong("id");
        // Only the presence of the variable matters. Its value is ignored.
        boolean isIgnorePeriod = getOption().containsVariable("ignorePeriod");
        // Compares period ids as numbers: with current period 105 and voucher period 103, 103 must
        // be in the open list. A voucher period at or after the current one skips this lookup.
        if (!isIgnorePeriod && curPeriodId > periodIdOnVch) {
            long orgIdOnVch = vchDyn.getLong("org.id");
            long bookTypeId = vchDyn.getLong("booktype.id");
            List<Long> openedPeriodIdList = getOpenedPeriodCache().get(OrgBookTypeUtil.createGroupKey(orgIdOnVch, bookTypeId));
            if (!openedPeriodIdList.contains(periodIdOnVch)) {
                msgBuilder.appendErrorMsg(String.format(
                        ResManager.loadKDString("%s凭证所属期间已结账，请先反结账后再操作凭证。",
                        "BaseVoucherValidator_1", GLApp.instance.oppluginModule()), invoiceNum));
                return;
            }
        }
        // Reloaded from the period cache, because the voucher's own period object may not carry
        // the dates and period type read below.
        periodDynOnVch = (DynamicObject) getPeriodDynCache().get(periodIdOnVch);
        Date bookedDate = vchDyn.getDate("bookeddate");
        // Truncating to the start of the day makes the range test compare calendar days, so a time
        // of day on the last day does not push past enddate.
        bookedDate = DateUtil.makeDateOnDayStrart(bookedDate);
        // The booked date must lie within begindate and enddate, both ends included, and the
        // book's period type must equal the period's.
        if (!(bookedDate.compareTo(periodDynOnVch.getDate("begindate")) >= 0 && bookedDate.compareTo(periodDynOnVch.getDate("enddate")) <= 0
                    && bookDynOnVch.getLong("periodtype.id") == periodDynOnVch.getLong("periodtype.id"))) {
            msgBuilder.appendErrorMsg(String.format(ResManager.loadKDString("%s记账日期与期间不符。",
                    "BaseVoucherValidator_4", GLApp.instance.oppluginModule()), invoiceNum));
            return;
        }
        Date bizDate = vchDyn.getDate("bizdate");
        bizDate = DateUtil.makeDateOnDayStrart(bizDate);
        // When entry-level business dates are enabled, a header bizdate later than bookeddate is
        // allowed.
        if (!entryBizDateEnabled && bizDate.after(bookedDate)) {
            msgBuilder.appendErrorMsg(String.format(ResManager.loadKDString("%1$s业务日期%2$s晚于记账日期%3$s。",
                    "BaseVoucherValidator_5", GLApp.instance.oppluginModule()),
                    invoiceNum,
                    format.format(bizDate),
                    format.format(bookedDate)));
            return;
        }
        // Written back only after every check has passed, so a rejected voucher keeps its original
        // date values.
        vchDyn.set("bookeddate", bookedDate);
        vchDyn.set("bizdate", bizDate);
        if (vchDyn.getDate("createtime") == null) {
            vchDyn.set("createtime", new Date());
        }
    }

    /**
     * Builds the prefix used in the messages above. Only sourcetype "7" gets one: with description
     * "INV01,x", parts[0] is "INV01". A description made only of commas splits to an empty array,
     * so the result is "".
     */
    private String getInvoiceNum(DynamicObject vchDyn) {
        if ("7".equals(vchDyn.getString("sourcetype"))) {
            String[] parts = vchDyn.getString("description").split(",");
            if (parts.length > 0) {
                return String.format(ResManager.loadKDString("%s生成的凭证", "BaseVoucherValidator_8", GLApp.instance.oppluginModule()), parts[0]);
            }
        }
        return "";
    }

    /**
     * The body is empty, so calling it takes no lock and leaves the locks map unchanged.
     */
    @Deprecated
    protected void doLock(long orgId, long bookTypeId, long periodId, Map<String, IShareLock> locks) {
    }

    /**
     * Example: org 100 and account table 7 give "AccountChange-100-7".
     */
    protected static String getLockKey(long orgId, long accountTableId) {
        return StringUtils.join(new Object[] {"AccountChange", orgId, accountTableId}, "-");
    }

    protected void preReadAccount(Collection<Long> vchIds) {
        // Returning early on an empty id collection avoids running an "in" query with no values.
        if (vchIds.isEmpty()) {
            return;
        }

        // A single query returns the accounts of every entry of the given vouchers.
        // try-with-resources closes the DataSet even if building the cache fails.
        try (DataSet accDataSet = QueryServiceHelper.queryDataSet(getClass().getName(),
                "gl_voucher", "entries.account", new QFilter("id", "in", vchIds).toArray(), null)) {
            // The set drops accounts repeated across entries, so each account id is loaded once.
            Set<Long> accIds = new HashSet<>(vchIds.size() * 2);
            for (Row row : accDataSet) {
                accIds.add(row.getLong("entries.account"));
            }
            buildAccountRepository(accIds);
        }
    }

    protected void buildAccountRepository(Collection<Long> allAccIdSet) {
        // If the cache doesn't exist yet, it is created with these ids. Otherwise they are
        // batch-filled into the existing cache, which keeps what it already holds. The two methods
        // below follow the same rule for cash flow items and descriptive flexes.
        if (accCache == null) {
            accCache = new IdDynCacheWrapper<>(allAccIdSet, "bd_accountview",
                    AccountWrapper.SELECT_FIELDS, AccountWrapper::create);
        } else {
            accCache.getIdDynCache().batchFillCache(allAccIdSet);
        }
    }

    protected void buildCfMainItemRepository(Collection<Long> allCfMainItemIds) {
        if (cfMainItemCache == null) {
            cfMainItemCache = new IdDynCacheWrapper<>(allCfMainItemIds, "gl_cashflowitem",
                    CfMainItemWrapper.SELECT_FIELDS, CfMainItemWrapper::create);
        } else {
            cfMainItemCache.getIdDynCache().batchFillCache(allCfMainItemIds);
        }
    }

    protected void buildDescFlexesRepository(Collection<Long> allDescFlexesIds) {
        if (descFlexesCache == null) {
            descFlexesCache = new IdDynCacheWrapper<>(allDescFlexesIds, "bd_desc_flexes",
                    DescFlexesWrapper.SELECT_FIELDS, DescFlexesWrapper::create);
        } else {
            descFlexesCache.getIdDynCache().batchFillCache(allDescFlexesIds);
        }
    }
}
