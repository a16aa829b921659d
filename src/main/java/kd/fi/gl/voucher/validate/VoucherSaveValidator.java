/*
 * Validates general-ledger vouchers before they are saved, and fills in the fields derived from
 * their entries: local debit and credit totals, the voucher description, the ischeck flag, and the
 * cash-flow statuses mainstatus and suppstatus. validate() splits the batch in two. Vouchers that
 * already have an id are checked by streaming their stored entry rows in one SQL query ordered by
 * fid; each voucher's rows are folded into a VoucherSaveValidatorParam, and dealOneVoucher flushes
 * that voucher when its rows end. New vouchers, and stored ones that returned no rows, go through
 * a second pass. That pass swaps accounts and assist groups for their current-version equivalents,
 * checks common-assist data permissions and hands off to validateHandle. Entries held in memory go
 * through validateDynamicEntry instead of dealForEntry, and setCFStatus turns the totals collected
 * in the param into status codes.
 */
package kd.fi.gl.voucher.validate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.ext.fi.accountref.AssGrpDefaultVal;
import kd.bos.ext.fi.lock.IShareLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.bd.consts.MeasureUnit;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.CashflowLocalSetUtil;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistService;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.common.VoucherAgainst;
import kd.fi.gl.common.WriteOffBalance;
import kd.fi.gl.constant.basedata.CurrencyConstant;
import kd.fi.gl.enums.GLBillParamEnum;
import kd.fi.gl.formplugin.voucher.VoucherEditArgHelper;
import kd.fi.gl.interfaces.service.cf.ICashFlowOriginalCurrencyService;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.util.AmountDimensionalMap;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.DateUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.VoucherSaveValidatorParam;
import kd.fi.gl.validate.bigdata.Context;
import kd.fi.gl.validate.bigdata.ExtDataEntityWrapper;
import kd.fi.gl.validate.bigdata.RowWrapper;
import kd.fi.gl.voucher.opplugin.VchTempNumberService;
import kd.fi.gl.voucher.option.VoucherOption;
import kd.fi.gl.voucher.util.VoucherUtils;
import kd.fi.gl.wrap.EntryWrapper;

public class VoucherSaveValidator extends BaseVoucherValidator {
    /**
     * Formats dates only for the business-date error messages, as year-month-day. SimpleDateFormat
     * is not thread-safe, so one validator instance must not format from several threads at once.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Maps voucher id to bill number and is filled by setTempNumber. When a caller passes its own
     * map to the constructor, that same map is kept, so the caller sees the numbers assigned
     * during validation.
     */
    private Map<Long, String> idAndNo = new HashMap<>(100);

    private final static Log logger = LogFactory.getLog(VoucherSaveValidator.class.getTypeName());

    /**
     * Read once when the validator is built. When true, every entry must carry its own business
     * date, and that date must not be later than the voucher's booked date; both dealForEntry and
     * validateDynamicEntry enforce this.
     */
    private final boolean entryBizDateEnabled = ((IVoucherBizDateService) GLServiceFactory.getService(IVoucherBizDateService.class)).isEntryBizDateEnabled();

    /**
     * init() must run before the operation name is set. The name is the localized word for "save".
     */
    public VoucherSaveValidator() {
        init();
        setOperationName(ResManager.loadKDString("保存", "VoucherSaveValidator_0",
                GLApp.instance.oppluginModule()));
    }

    /**
     * Keeps the caller's map by reference rather than copying it, so numbers written later by
     * setTempNumber land in the caller's map.
     */
    public VoucherSaveValidator(Map<Long, String> idAndNo) {
        this.idAndNo = idAndNo;
        init();
        setOperationName(ResManager.loadKDString("保存", "VoucherSaveValidator_0",
                GLApp.instance.oppluginModule()));
    }

    /**
     * The locks argument is ignored; the call only forwards the id-to-number map.
     */
    @Deprecated
    public VoucherSaveValidator(Map<String, IShareLock> locks, Map<Long, String> idAndNo) {
        this(idAndNo);
    }

    /**
     * Runs the two passes described above over dataEntities. The shared message builder is cleared
     * at every voucher boundary so that messages never leak from one voucher to the next. The
     * account and assist-group replacement caches are read at the start and written back at the
     * end.
     */
    @Override
    public void validate() {
        // Holds stored vouchers (non-zero id) keyed by id. Each voucher is removed when its first
        // entry row is read, so whatever remains after the query belongs to vouchers that returned
        // no rows.
        Map<Long, ExtendedDataEntity> vMap = new HashMap<>(dataEntities.length);
        // Holds the status currently in the database for each voucher id. baseValidate uses it to
        // detect vouchers deleted in the meantime and to read the authoritative status.
        Map<Long, String> map = VoucherUtils.getStatusFromDB(dataEntities);
        getOption().containsVariable("isdap");
        boolean isCommonAssistEnabled = CommonAssistUtil.isCommonAssistEnabled();
        StringBuilder sb = new StringBuilder();
        // Either cache may be null when nothing has been stored yet. The account map is created
        // lazily in the second pass, and both maps are put back into the local cache at the end of
        // the second pass.
        Map<String, DynamicObject> accountReplaceMap = (Map<String, DynamicObject>) LocalCacheHelper.get(CacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_REPLACE), Map.class);
        Map<String, DynamicObject> assgrpReplaceMap = (Map<String, DynamicObject>) LocalCacheHelper.get(CacheKey.getCacheKey(CacheKeyPrefix.GL_ASSGRP_REPLACE), Map.class);
        // Collects the vouchers for the second pass: new ones with id 0, plus stored ones that
        // returned no entry rows but still carry an entries property.
        List<ExtendedDataEntity> vlist = new ArrayList<>(dataEntities.length);
        Set<Long> allOrgs = new HashSet<>(1);
        // Temporary numbers are assigned before the loop below, so a voucher without a number of
        // its own passes the blank-number check once the service has numbered it.
        if (getOption().containsVariable("sysvoucher")) {
            setTempNumber();

        }

        // Holds keys of the form "org-booktype", produced by getOrgBookTypeKey, for pairs that
        // have common assists configured. handelCommonAssist receives them later.
        Set<String> orgAndBookTypes = new HashSet<>();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // A null or whitespace-only bill number is rejected. Otherwise the number may not
            // exceed 30 characters; a 31-character number is rejected.
            if (dataEntity.getDataEntity().getString("billno") == null || dataEntity.getDataEntity().getString("billno").trim().equals("")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("凭证号为空，请填写凭证号或配置适用的凭证编码规则。", "VoucherSaveValidator_1",
                        GLApp.instance.oppluginModule()));
            } else {
                String vouchernumber = dataEntity.getDataEntity().getString("billno");
                if (vouchernumber.length() > 30) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("凭证号长度不允许超过30位，请检查编码规则配置。", "VoucherSaveValidator_2",
                            GLApp.instance.oppluginModule()));
                }
            }

            // The value is cast to Long and then unboxed to long, so a null org_id throws
            // NullPointerException here.
            long orgId = (Long) dataEntity.getValue("org_id");
            Long bookTypeId = (Long) dataEntity.getValue("booktype_id");

            allOrgs.add(orgId);

            // An id of 0 marks an unsaved voucher, which can only be checked from memory. Stored
            // vouchers are appended to a comma-separated id list used to build the SQL IN clause,
            // and are indexed in vMap.
            if (dataEntity.getDataEntity().getLong("id") == 0) {
                vlist.add(dataEntity);
            } else {
                sb.append(dataEntity.getBillPkId()).append(",");
                vMap.put(Long.valueOf(String.valueOf(dataEntity.getBillPkId())), dataEntity);
            }
            if (isCommonAssistEnabled) {
                if (CommonAssistUtil.existCommonAssist(orgId, bookTypeId)) {
                    orgAndBookTypes.add(getOrgBookTypeKey(orgId, bookTypeId));
                }
            }
        }
        // Called once with every org in the batch, before isLocalSetThread is queried per voucher
        // further down.
        CashflowLocalSetUtil.cacheLocalSet(allOrgs);
        // 每个key的值，表示其可访问的value
        Map<String, Set<Long>> commonAssistAndIds = new HashMap<>();
        // Maps "org-booktype" to the number of common assists, so the second pass knows how many
        // comassist fields (1 through N) to inspect on each entry.
        Map<String, Integer> orgBookType2Assitsize = new HashMap<>();
        // Maps "org-booktype-<assist key>" to the assist's value-source entity name.
        // genCommonAssistTips queries that entity for display names.
        Map<String, String> org2CommonAssistName = new HashMap<>();

        // handelCommonAssist fills the three maps above; they stay empty when no org/book-type
        // pair in the batch uses common assists.
        if (isCommonAssistEnabled && !orgAndBookTypes.isEmpty()) {
            handelCommonAssist(orgAndBookTypes, orgBookType2Assitsize, org2CommonAssistName, commonAssistAndIds);
        }

        if (sb.length() > 0) {
            // Drops the trailing comma; for example "11,12," becomes "11,12". The second
            // sb.length() check below is therefore always true when reached.
            sb.setLength(sb.length() - 1);

            // Parses the ids back through Long::valueOf. Every id in the SQL string has already
            // been parsed as a number here, and the same set feeds the sharding hint.
            Set<Long> idSet = Arrays.stream(sb.toString().split(",")).map(Long::valueOf).collect(Collectors.toSet());
            preReadAccount(idSet);

            // -1 is a sentinel meaning no voucher has been seen yet, so the first row does not
            // trigger a flush.
            long voucherId = -1;
            int entryCounts = 0;
            DynamicObject v = null;
            ExtendedDataEntity exd = null;
            boolean isResovle = false;
            Map<Long, DynamicObject> entries = new HashMap<>();
            List<DynamicObject> newentries = new ArrayList<>();
            // A placeholder only; it is replaced with a param bound to the voucher on the first
            // row of each voucher.
            VoucherSaveValidatorParam cp = new VoucherSaveValidatorParam();
            Set<Object> entryOidSet = null;
            if (sb.length() > 0) {

                StringBuilder sqlStr = new StringBuilder();
                // Entry rows are left-joined to their accounts and ordered by fid. The ordering is
                // required: the loop detects the end of a voucher only when fid changes, so
                // interleaved rows would flush a voucher early and then fetch it again from vMap
                // as null.
                String sql = sqlStr.append("select ")
                        .append(FIELDS)
                        .append(" from t_gl_voucherentry e left join t_bd_account b on e.faccountid=b.fid where e.fid in (")
                        .append(sb).append(") order by fid").toString();
                // The hint limits routing of t_gl_voucher to the fids in idSet. try-with-resources
                // closes the DataSet and then the hint context, even if validation throws.
                try (ShardingHintContext ignored = ShardingHintContext.createAndSet("t_gl_voucher",
                        new HintCondition("fid", FilterType.in_range, idSet));
                     DataSet ds = DB.queryDataSet("VoucherSaveValidator",
                             DBRoute.of("gl"), sql)) {

                    for (Row row : ds) {
                        // A new fid means the previous voucher's rows are finished, so it is
                        // flushed before the counters are reset. For example, with rows for fids
                        // 11, 11, 12, voucher 11 is flushed with entryCounts 2 when the third row
                        // arrives.
                        if (voucherId != row.getLong("fid")) {
                            if (voucherId != -1) {
                                dealOneVoucher(exd, entryCounts, v, newentries, cp);
                            }
                            voucherId = row.getLong("fid");
                            entryCounts = 0;
                            entries = new HashMap<>();
                            newentries = new ArrayList<>();
                            // 清空已有错误消息,由于错误消息会拼接最新错误消息
                            getMsgBuilder().clear();
                            // Every fid comes from idSet, which was built from vMap's keys, so the
                            // lookup finds an entity. Removing it marks the voucher as having
                            // entry rows.
                            exd = vMap.remove(voucherId);
                            v = exd.getDataEntity();
                            // In the non-edit branch below, rows whose entry id is in this set are
                            // skipped.
                            entryOidSet = VoucherUtils.getEntryOidSet(v, v.getDynamicObjectType());
                            isResovle = true;

                            DynamicObject book = v.getDynamicObject("book");
                            long baseCur = book.getLong("basecurrency.id");
                            // A missing or zero local currency defaults to the base currency of
                            // the voucher's book.
                            if (v.get("localcur_id") == null || ((Long) v.get("localcur_id")).longValue() == 0) {
                                v.set("localcur_id", baseCur);
                            }

                            // In edit actions, in-memory entries are split into those with ids,
                            // which take the place of their stored rows, and new ones, which
                            // dealOneVoucher validates after the rows.
                            if (editAction() && v.getDynamicObjectType().getProperty("entries") != null) {
                                resolveEntry(entries, newentries, v);
                            }

                            // The reversal check runs only for the operate key "save". Its message
                            // joins the builder and is reported when the voucher is flushed.
                            if (v.getBoolean("isreverse") && "save".equals(getOperateKey())) {
                                getMsgBuilder().appendErrorMsg(VoucherAgainst.saveValidator(v, false, VoucherAgainst.isFromDapOption(getOption())));
                            }
                            checkPeriodAndBizData(v);
                            baseValidate(v, map);
                            // A fresh param per voucher resets all totals and flags. The local-set
                            // flag depends on the voucher's org and booked date.
                            cp = new VoucherSaveValidatorParam(exd);
                            cp.setLocalSet(CashflowLocalSetUtil.isLocalSetThread(v.getLong("org_id"), v.getDate("bookeddate")));
                        }

                        if (v != null) {

                            Long entryId = row.getLong("fentryid");

                            // When the user edited an entry that is already stored, the in-memory
                            // copy is validated instead of the stale database row. Entries whose
                            // account was cleared are neither validated nor counted.
                            if (editAction() && entries.containsKey(entryId)) {
                                DynamicObject entry = entries.get(entryId);
                                DynamicObject acct = entry.getDynamicObject("account");
                                if (null != acct) {
                                    entryCounts++;
                                    dealForEntry(cp, entry, v.getDate("bizdate"));
                                }
                            } else {
                                // A stored row is validated only when entryOidSet is non-null,
                                // does not contain the row's entry id, and the row has an account
                                // (faccountid not 0). When entryOidSet is null, no stored row is
                                // counted here.
                                if (entryOidSet != null && !entryOidSet.contains(entryId)) {
                                    if (0 != row.getLong("faccountid")) {
                                        entryCounts++;
                                        dealForEntry(cp, row, v.getDate("bizdate"));
                                    }
                                }

                            }
                        }
                    }
                }
            }

            // The loop flushes only on a change of fid, so the last voucher read must be flushed
            // explicitly.
            if (isResovle) {
                dealOneVoucher(exd, entryCounts, v, newentries, cp);
            }

        }
        // These stored vouchers returned no entry rows. Without an entries property they cannot
        // have any entries and fail at once; otherwise their in-memory entries go to the second
        // pass.
        for (ExtendedDataEntity voucherWithId : vMap.values()) {
            if (voucherWithId.getDataEntity().getDynamicObjectType().getProperty("entries") == null) {
                addErrorMessage(voucherWithId, ResManager.loadKDString("每张凭证至少应该有一条分录。", "VoucherSaveValidator_9",
                        GLApp.instance.oppluginModule()));
            } else {
                vlist.add(voucherWithId);
            }
        }

        if (!vlist.isEmpty()) {
            // Collects, for reversal vouchers only, the vouchers they reverse and their own ids,
            // so all write-off balances can be worked out in one batch.
            Set<Long> srcIds = new HashSet<>(vlist.size());
            Set<Long> reverseVoucherIds = new HashSet<>(vlist.size());
            for (ExtendedDataEntity dataEntity : vlist) {
                DynamicObject voucher = dataEntity.getDataEntity();
                boolean isreverse = voucher.getBoolean("isreverse");
                if (isreverse) {
                    srcIds.add(voucher.getLong("sourcebill"));
                    reverseVoucherIds.add(voucher.getLong("id"));
                }
            }

            if (!CollectionUtils.isEmpty(srcIds)) {
                // Loads every source voucher in one call and indexes it by id for
                // judgeBalanceBatch.
                DynamicObject[] srvVchs = BusinessDataServiceHelper.load(srcIds.toArray(),
                        EntityMetadataCache.getDataEntityType("gl_voucher"));
                Map<Long, DynamicObject> srcVchDyn = new HashMap<>(srvVchs.length);
                for (DynamicObject dyn : srvVchs) {
                    srcVchDyn.put(dyn.getLong("id"), dyn);
                }

                Map<Long, Map<Integer, WriteOffBalance>> balanceResult = VoucherAgainst.judgeBalanceBatch(srcVchDyn, reverseVoucherIds);
                // Both results are put in the per-thread cache under the REVERSE_INFO and
                // REVERSEVOU_DYN keys, so later steps in the same thread can read them without
                // reloading.
                ThreadCache.put(CacheKey.getCacheKey(CacheKeyPrefix.REVERSE_INFO).toString(), balanceResult);
                ThreadCache.put(CacheKey.getCacheKey(CacheKeyPrefix.REVERSEVOU_DYN).toString(), srcVchDyn);
            }

            for (ExtendedDataEntity dataEntity : vlist) {
                DynamicObject voucher = dataEntity.getDataEntity();
                DynamicObject periodDyn = voucher.getDynamicObject("period");
                long orgid = voucher.getLong("org.id");
                long bookTypeId = voucher.getLong("booktype.id");
                // Gets the account table in force for the voucher's period. Entry accounts from
                // any other table are treated as an older version and replaced below.
                long curAccountTableId = AccSysUtil.getCurPeriodAccountTableId(orgid, bookTypeId,
                        periodDyn.getLong("id"));
                DynamicObjectCollection voucherentries = voucher.getDynamicObjectCollection("entries");

                boolean isreverse = voucher.getBoolean("isreverse");
                Set<Long> useAccountIds = null;
                // For non-reversal vouchers this stays null. The replacement condition reads it
                // only after isreverse has been checked, so the null is never dereferenced.
                if (isreverse) {
                    useAccountIds = getCurOrgUseAccount(orgid, curAccountTableId);
                }
                Map<String, Set<Long>> assistName2ValueId = new HashMap<>();

                for (DynamicObject voucherEntry : voucherentries) {
                    int entrySeq = voucherEntry.getInt("seq");
                    DynamicObject accountOld = voucherEntry.getDynamicObject("account");
                    // An entry without an account gets a per-entry error and is skipped; the
                    // voucher's other entries are still checked.
                    if (accountOld == null) {
                        addErrorMessage(dataEntity, getMsgFormtter().createEntryErrorMsg(entrySeq, null,
                                ResManager.loadKDString("科目未填写", "VoucherSaveValidator_3", GLApp.instance.oppluginModule())));
                        continue;
                    }
                    String oldAccountNumber = accountOld.getString("number");
                    long accountTableId = accountOld.getLong("accounttable_id");
                    boolean isTableVersion = false;
                    // An account from another account table marks a version mismatch. For a
                    // reversal this is an error, and break stops checking the rest of this
                    // voucher's entries.
                    if (accountTableId != curAccountTableId) {
                        isTableVersion = true;
                        if (isreverse) {
                            addErrorMessage(dataEntity, getMsgFormtter().createEntryErrorMsg(entrySeq, oldAccountNumber,
                                    ResManager.loadKDString("跨科目表版本不允许冲销。", "VoucherSaveValidator_4", GLApp.instance.oppluginModule())));
                            break;
                        }
                    }
                    // An account is replaced when the voucher's sourcetype is "5", when it comes
                    // from another account table, when AccountRefUtils.checkDate reports it
                    // against the period's end date, or, for reversals, when the org does not use
                    // it in the current table.
                    if ("5".equals(voucher.getString("sourcetype"))
                            || isTableVersion
                            || AccountRefUtils.checkDate(accountOld, periodDyn.getDate("enddate"))
                            || (isreverse && !useAccountIds.contains(accountOld.getLong("id")))) {
                        long acctMasterid = accountOld.getLong("masterid");
                        // The replacement cache is keyed by org, account master id and period, so
                        // the same account in different periods is resolved separately.
                        String accountKey = AccountRefUtils.getVersonKey(orgid, acctMasterid,
                                periodDyn.getLong("id"));
                        DynamicObject accountInfo = null;
                        if (accountReplaceMap != null) {
                            accountInfo = accountReplaceMap.get(accountKey);
                        } else {
                            // When no cache exists yet, a new map is created so that the
                            // write-back after the loop has something to store.
                            accountReplaceMap = new ConcurrentHashMap<>(16);
                        }
                        AssGrpDefaultVal tableVersonDefaultAssgrp = null;
                        if (Objects.isNull(accountInfo)) {
                            AccountVersionReplaceParam param = new AccountVersionReplaceParam(orgid, acctMasterid,
                                    accountTableId, curAccountTableId, null, periodDyn, bookTypeId, accountOld, 0L);

                            // Default assist values are taken from the param only when the
                            // mismatch is across account tables.
                            if (isTableVersion) {
                                tableVersonDefaultAssgrp = param.getAssgrpDefVal();
                            }
                            param.setIsFromVoucherEdit(isreverse);
                            try {
                                accountInfo = AccountRefUtils.getCurVersionAccount(param);
                            } catch (KDBizException e) {
                                Optional<String> accNumber = AccountRefUtils.getAccountNumber(param);
                                Object accountNumber = accNumber.isPresent() ? accNumber.get() : acctMasterid;
                                addErrorMessage(dataEntity, getMsgFormtter().createEntryErrorMsg(entrySeq, oldAccountNumber,
                                        String.format(ResManager.loadKDString("该组织下找不到编码为：%s的科目数据。",
                                                "VoucherSaveValidator_6", GLApp.instance.oppluginModule()),
                                                accountNumber)));
                                continue;
                            }
                        }
                        DynamicObject assgrp = null;
                        // Assist groups are translated only when both the old and the new account
                        // use assists. An entry without a group gets a new empty flex, so
                        // getAssgrpReplace can fill in defaults.
                        if (accountOld.getBoolean("isassist") && accountInfo.getBoolean("isassist")) {
                            assgrp = voucherEntry.getDynamicObject("assgrp");
                            if (assgrp == null) {
                                assgrp = AccountRefUtils.createNewFlex();
                            }
                            AccountRefUtils.getAssgrpReplace(assgrp, accountInfo, orgid,
                                    acctMasterid, assgrpReplaceMap, tableVersonDefaultAssgrp,
                                    periodDyn.getLong("id"));
                        }
                        voucherEntry.set("account", accountInfo);
                        // Once the replacement account requires an expiry date, a missing one is
                        // filled from the voucher's expire-date option instead of being left
                        // blank.
                        if (voucherEntry.getDate("expiredate") == null
                                && accountInfo.getBoolean("accheck")) {
                            voucherEntry.set("expiredate", VoucherEditArgHelper.getExpireDateOption(voucher).getDateGetter().apply(voucher, voucherEntry));
                        }
                        // A group whose id is still 0 after replacement counts as no group, so the
                        // entry's group and group id are both cleared.
                        if (assgrp != null && assgrp.getLong("id") != 0) {
                            voucherEntry.set("assgrp", assgrp);
                            voucherEntry.set("assgrp_id", assgrp.getLong("id"));
                        } else {
                            voucherEntry.set("assgrp", null);
                            voucherEntry.set("assgrp_id", 0L);
                        }
                    }
                    if (isCommonAssistEnabled) {
                        if (CommonAssistUtil.existCommonAssist(orgid, bookTypeId)) {
                            // The size is stored by handelCommonAssist for every pair for which
                            // existCommonAssist is true. A missing key would throw
                            // NullPointerException when unboxed to int.
                            int size = orgBookType2Assitsize.get(getOrgBookTypeKey(orgid, bookTypeId));
                            for (int i = 1; i <= size; i++) {
                                // Checks fields comassist1 through comassistN. For example, with
                                // size 2, if comassist2_id is 88 and 88 is not in the accessible
                                // set for "org-booktype-comassist2", then 88 is collected under
                                // that assist's value-source entity name.
                                String key = orgid + "-" + bookTypeId + "-comassist" + i;
                                if (commonAssistAndIds.containsKey(key)) {
                                    Set<Long> ids = commonAssistAndIds.get(key);
                                    Long commmonAssistId = voucherEntry.getLong("comassist" + i + "_id");
                                    // An id of 0 means the field is empty and is never checked.
                                    // Keys that handelCommonAssist skipped have no entry in
                                    // commonAssistAndIds, so their values are never rejected.
                                    if (commmonAssistId != 0 && !ids.contains(commmonAssistId)) {
                                        Set<Long> set = assistName2ValueId.computeIfAbsent(org2CommonAssistName.get(key), a -> new HashSet<>());
                                        set.add(commmonAssistId);
                                    }
                                }
                            }
                        }
                    }
                }

                // All permission failures for a voucher are combined into one message instead of
                // one message per entry.
                if (CommonAssistUtil.existCommonAssist(orgid, bookTypeId) && !assistName2ValueId.isEmpty()) {
                    String commonAssistTips = genCommonAssistTips(assistName2ValueId);
                    addErrorMessage(dataEntity, commonAssistTips);
                }
                // validateHandle runs after any accounts have been replaced. The builder is
                // cleared afterwards so the next voucher starts with no messages.
                validateHandle(dataEntity, map);

                getMsgBuilder().clear();
            }
            // Stores the replacement caches, including any newly created one, for the next
            // validation.
            LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_REPLACE), accountReplaceMap);
            LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.GL_ASSGRP_REPLACE), assgrpReplaceMap);
        }

    }

    /**
     * Fills the three maps for validate() from each org/book-type pair's common assists. For each
     * combination of org and value-source entity, the accessible id set is queried only once, and
     * the result is shared by every book type and assist key of that org that uses the same
     * source. When ComAssistService returns no filters, that combination is recorded in ignoreKeys
     * and gets no entry in commonAssistAndIds, which means validate() never checks its values.
     */
    void handelCommonAssist(Set<String> orgAndBookTypes,
                            Map<String, Integer> orgBookType2Assitsize, Map<String, String> org2CommonAssistName,
                            Map<String, Set<Long>> commonAssistAndIds) {
        Map<String, String> finalKey2OrgAndAssit = new HashMap<>();
        Map<String, Set<Long>> orgAssistAndIds = new HashMap<>();
        Set<String> ignoreKeys = new HashSet<>();
        for (String orgAndBookType : orgAndBookTypes) {
            // Splits keys of the form "org-booktype" built by getOrgBookTypeKey; for example,
            // "100-7" gives org 100 and book type 7.
            Long orgId = Long.parseLong(orgAndBookType.split("\\-")[0]);
            Long bookTypeId = Long.parseLong(orgAndBookType.split("\\-")[1]);
            if (CommonAssistUtil.existCommonAssist(orgId, bookTypeId)) {
                List<CommonAssist> commonAssists = ComAssistTable.load(orgId, bookTypeId)
                        .getCommonAssists();
                orgBookType2Assitsize.put(getOrgBookTypeKey(orgId, bookTypeId), commonAssists.size());
                for (CommonAssist commonAssist : commonAssists) {
                    // validate() looks these keys up as "org-booktype-comassist<i>", so an
                    // assist's getKey value must follow that form to be matched.
                    String finalkey = orgId + "-" + bookTypeId + "-" + commonAssist.getKey();
                    org2CommonAssistName.put(finalkey, commonAssist.getValueSource());

                    // Maps the assist key to "org-valuesource". For example, book types 1 and 2 of
                    // org 5 that both use source X map to "5-X", so the second one reuses the
                    // first one's query result.
                    finalKey2OrgAndAssit.put(finalkey,
                            orgId + "-" + commonAssist.getValueSource());
                    if (!commonAssistAndIds.containsKey(finalkey)) {
                        //兄弟组织有关联关系，这段代码保证同一个公共维度下，数据范围可访问组织集合执行一次；
                        String orgAndAssistKey = finalKey2OrgAndAssit.get(finalkey);
                        if (ignoreKeys.contains(orgAndAssistKey)) {
                            continue;
                        }
                        if (orgAssistAndIds.containsKey(orgAndAssistKey)) {
                            commonAssistAndIds.put(finalkey, orgAssistAndIds.get(orgAndAssistKey));
                            continue;
                        }

                        List<QFilter> qFilters = ComAssistService
                                .generateBackQueryQFilter(commonAssist, Collections.singletonList(orgId));
                        if (qFilters.isEmpty()) {
                            ignoreKeys.add(orgAndAssistKey);
                            continue;
                        }

                        Set<Long> invalidataIds = getInvalidataIds(commonAssist, qFilters);
                        orgAssistAndIds.put(orgAndAssistKey, invalidataIds);
                        commonAssistAndIds.put(finalkey, invalidataIds);

                    }
                }
            }
        }
        finalKey2OrgAndAssit.clear();
        orgAssistAndIds.clear();
    }

    VchTempNumberService getTempNumberService() {
        return new VchTempNumberService();
    }

    /**
     * Passes every voucher in the batch to the temp-number service in one call, then records each
     * voucher's resulting bill number in idAndNo, keyed by its id.
     */
    void setTempNumber() {
        VchTempNumberService vchTempNumberService = getTempNumberService();
        List<DynamicObject> vchDyns = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            vchDyns.add(dataEntity.getDataEntity());
        }
        vchTempNumberService.setTempNumber(vchDyns);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            idAndNo.put(dataEntity.getDataEntity().getLong("id"),
                    dataEntity.getDataEntity().getString("billno"));
        }
    }

    /**
     * Turns the rejected ids into a message such as "prefix
     * DisplayNameA:[n1,n2];DisplayNameB:[n3];suffix". Each value-source entity is queried once for
     * the names of its rejected ids, and the entity's display name labels the group. Names come
     * from HashSets, so their order is not fixed, and identical names appear once.
     */
    protected String genCommonAssistTips(Map<String, Set<Long>> assistName2ValueId) {
        Map<String, Set<String>> assistName2ValueName = new HashMap<>(assistName2ValueId.size());
        for (Map.Entry<String, Set<Long>> entry : assistName2ValueId.entrySet()) {
            String entityName = entry.getKey();
            Set<String> names = new HashSet<>();
            try (DataSet ds = QueryServiceHelper.queryDataSet("genCommonAssistTips" + entityName, entityName,
                    "name", new QFilter("id", "in", entry.getValue()).toArray(), null)) {
                // The DataSet is closed by try-with-resources once all names have been collected.
                ds.forEachRemaining(row -> names.add(row.getString("name")));
            }
            assistName2ValueName.put(MetadataServiceHelper.getDataEntityType(entityName)
                    .getDisplayName()
                    .toString(), names);
        }

        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("保存凭证失败。该用户无以下公共维度的数据权限：",
                "VoucherSaveValidator_19", GLApp.instance.oppluginModule()));
        for (Map.Entry<String, Set<String>> entry : assistName2ValueName.entrySet()) {
            sb.append(entry.getKey())
                    .append(":")
                    .append("[");
            // The counter puts commas between names and none after the last one; three names give
            // "a,b,c".
            int index = 0;
            for (String name : entry.getValue()) {
                index++;
                sb.append(name);
                if (index != entry.getValue()
                        .size()) {
                    sb.append(",");
                }
            }
            sb.append("];");
        }
        sb.append(ResManager.loadKDString("请修改数据权限或修改方案后重试。",
                "VoucherSaveValidator_20", GLApp.instance.oppluginModule()));
        return sb.toString();
    }

    /**
     * Runs the back-query filters against the assist's value-source entity and returns the
     * matching ids. validate() treats the result as the accessible set: an entry value outside it
     * is reported.
     */
    protected Set<Long> getInvalidataIds(CommonAssist commonAssist, List<QFilter> qFilters) {
        Set<Long> ids = new HashSet<>();

        try (DataSet dataSet = QueryServiceHelper.queryDataSet("VoucherSaveValidator#getInvalidataIds",
                commonAssist.getValueSource(), "id", qFilters.toArray(new QFilter[0]), null)) {
            for (Row row : dataSet) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * validate() reads entry rows itself through DB.queryDataSet rather than through these context
     * and wrapper hooks, all of which return null here.
     */
    @Override
    public Context buildContext() {
        return null;
    }

    @Override
    public String getDataSetSelect() {
        return null;
    }

    @Override
    public RowWrapper wrapRow(Row row) {
        return null;
    }

    @Override
    public ExtDataEntityWrapper wrapDataEntity(ExtendedDataEntity extendedDataEntity) {
        return null;
    }

    @Override
    public EntryWrapper wrapEntryDyn(DynamicObject entryDyn) {
        return null;
    }

    /**
     * Returns the cash-flow item by id, or null for id 0 or an unknown id. On first use in a
     * thread, every item's id, direction and isdealactivity flag is loaded into the thread cache
     * under "local-cf-key", so later lookups during the same request make no query.
     */
    protected DynamicObject getCfItem(long itemId) {
        if (itemId == 0) {
            return null;
        }
        Map<Long, DynamicObject> map = (Map<Long, DynamicObject>) ThreadCache.get("local-cf-key");
        if (map == null) {
            map = new HashMap<>();
            DynamicObjectCollection col = QueryServiceHelper.query("gl_cashflowitem",
                    "id,direction,isdealactivity", null);
            for (DynamicObject obj : col) {
                map.put(obj.getLong("id"), obj);
            }
            ThreadCache.put("local-cf-key", map);
        }
        return map.get(itemId);
    }

    /**
     * An entry with no unit (null or 0) must have neither a price nor a quantity. For example,
     * unit 0 with price 0 and quantity 3 returns the message asking the user to clear the price
     * and quantity, while any non-zero unit passes at once.
     */
    private Optional<String> validateForDataSetRow(Row row) {

        BigDecimal quantity = row.getBigDecimal("fquantity");
        BigDecimal price = row.getBigDecimal("fprice");
        Long unitId = row.getLong("fmeasureunitid");
        if (unitId != null && unitId != 0) {
            return Optional.empty();
        }
        if ((price == null || price.signum() == 0)
                && (quantity == null || quantity.signum() == 0)) {
            return Optional.empty();
        }
        return Optional.of(ResManager.loadKDString("未填写计量单位，请清除单价和数量。",
                "VoucherSaveValidator_16", GLApp.instance.oppluginModule()));
    }

    /**
     * Validates one entry and folds its amounts into cp. An in-memory DynamicObject is passed to
     * validateDynamicEntry with cash-flow collection switched on; otherwise the entry is a joined
     * database row, whose columns and aliases come from FIELDS, and is processed here with the
     * same accumulation rules as validateCashFlow.
     */
    void dealForEntry(VoucherSaveValidatorParam cp, Object entry, Date bizDate) {
        Date entryBizDate = null;
        if (entry instanceof DynamicObject)  // 走的编辑逻辑
        {
            validateDynamicEntry(cp, (DynamicObject) entry, true);
            return;
        }
        Row row = (Row) entry;

        int entrySeq = row.getInteger("entryseq");
        String accountNumber = row.getString("accountnumber");

        DynamicObject mainItem = getCfItem(row.getLong("fmaincfitemid"));
        BigDecimal mainCFAmt = row.getBigDecimal("fmaincfamount");
        BigDecimal oriMainCFAmt = row.getBigDecimal("fmaincforiamount");
        DynamicObject suppItem = getCfItem(row.getLong("fsuppcfitemid"));
        BigDecimal suppCFAmt = row.getBigDecimal("fsuppcfamount");
        BigDecimal oriSuppCFAmt = row.getBigDecimal("fsuppcforiamount");
        long cfCurrencyId = row.getLong("fmaincfcurrencyid");

        long currencyId = row.getLong("fcurrencyid");
        // Cash, bank and cash-equivalent accounts all count as cash for the cash-flow totals.
        boolean isCash = row.getBoolean("fiscash")
                || row.getBoolean("fisbank")
                || row.getBoolean("fiscashequivalent");

        boolean isPLAcct = GLUtil.isPLAcct(row.getLong("faccounttypeid").longValue());

        boolean isBudget = AccountType.isBudgetType(row.getLong("faccounttypeid"));

        BigDecimal debitLoc = row.getBigDecimal("flocaldebit");
        BigDecimal debitOri = row.getBigDecimal("foriginaldebit");

        BigDecimal creditLoc = row.getBigDecimal("flocalcredit");
        BigDecimal creditOri = row.getBigDecimal("foriginalcredit");

        boolean isAc = row.getBoolean("faccheck");

        Date expireDate = row.getDate("fexpiredate");

        // The first non-null description seen for the voucher becomes its description; later
        // entries do not override it.
        if (null == cp.getVdesc()) {
            cp.setVdesc(row.getString("fdescription"));
        }
        row.getBigDecimal("flocalexchangerate");
        BigDecimal price = row.getBigDecimal("fprice");

        if (entryBizDateEnabled) {
            entryBizDate = row.getDate("febizdate");
        }

        validateForDataSetRow(row)
                .ifPresent(x -> getMsgBuilder()
                        .appendErrorMsg(getMsgFormtter()
                                .createEntryErrorMsg(entrySeq, accountNumber, x)));
        // A missing or too-late entry business date ends processing of this entry, so its amounts
        // are not added to the totals. The appended error fails the voucher anyway.
        if (entryBizDateEnabled) {
            if (entryBizDate == null) {
                getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(entrySeq, accountNumber,
                        ResManager.loadKDString("业务日期必录", "VoucherSaveValidator_27",
                                "fi-gl-opplugin")));

                return;
            }

            // compareDate returning a positive value means the entry's business date is later than
            // the voucher's booked date.
            if (((IVoucherBizDateService) GLServiceFactory.getService(IVoucherBizDateService.class)).compareDate(entryBizDate, cp.getBookedDate()) > 0) {
                getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(entrySeq, accountNumber,
                        String.format(ResManager.loadKDString("业务日期%1$s晚于记账日期%2$s。", "BizDateValidator_1", GLApp.instance.oppluginModule()), format.format(entryBizDate), format.format(cp.getBookedDate()))));

                return;
            }
        }

        if (VoucherOption.enablePriceCheck() && price != null && price.compareTo(BigDecimal.ZERO) < 0) {
            getMsgBuilder().appendErrorMsg(
                    getMsgFormtter().createEntryErrorMsg(entrySeq, accountNumber,
                            ResManager.loadKDString("单价不能为负数。", "VoucherSaveValidator_17",
                                    GLApp.instance.oppluginModule())));
        }
        // Accounts with accheck set need an expiry date. Unless the bill parameter allows it, the
        // expiry date may not be before the entry's business date, or the voucher's business date
        // when the entry has none. Unlike validateAC, the comparison here uses the raw date, not
        // the start of the day.
        if (isAc) {
            boolean exDateBeforeBizdate = BillParamUtil.getBooleanValue("83bfebc8000017ac",
                    "fi.gl.voucher.expiredatebeforebizdate", false);
            if (null == expireDate) {
                getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(entrySeq, accountNumber, ResManager.loadKDString("往来科目的到期日不能为空。", "VoucherSaveValidator_7", GLApp.instance.oppluginModule())));
            } else if (!exDateBeforeBizdate && expireDate.before(entryBizDate == null ? bizDate : entryBizDate)) {
                getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(entrySeq, accountNumber, ResManager.loadKDString("到期日必须晚于业务日期。", "VoucherSaveValidator_8", GLApp.instance.oppluginModule())));
            }
        }
        // Slot 0 holds the local debit total and slot 1 the local credit total. dealOneVoucher
        // writes them to debitlocamount and creditlocamount.
        cp.getTotal()[0] = cp.getTotal()[0].add(debitLoc);
        cp.getTotal()[1] = cp.getTotal()[1].add(creditLoc);
        // Journal accounts decide whether dealOneVoucher sets ischeck to "b" even when no cash
        // account is present.
        if (!cp.isExistJournalAccount() && ((Row) entry).getBoolean("fisjournal")) {
            cp.setExistJournalAccount(true);
        }
        // Budget accounts count towards the debit and credit totals but take no part in cash-flow
        // statuses.
        if (isBudget) {
            return;
        }

        // cashtotalamt holds the net cash movement; for example, debit 100 and credit 30 add 70.
        // Original amounts are also summed per currency. When the local cash-flow setting is off,
        // a cash entry stops here, so its cash-flow items and profit-and-loss flags are ignored.
        if (isCash) {
            if (!cp.isHashCash()) {
                cp.setHashCash(true);
            }
            cp.setCashtotalamt(cp.getCashtotalamt().add(debitLoc).subtract(creditLoc));
            cp.accumulate(cp.getOriCashAccountDebitTotal(), debitOri.subtract(creditOri), currencyId);
            if (!cp.isLocalSet()) {
                return;
            }
        }

        // NotC_NotPL is set by any entry whose account is not profit-and-loss. Cash entries reach
        // this line only under the local setting, so without it the flag reflects non-cash,
        // non-profit-and-loss accounts only.
        if (!cp.isNotC_NotPL() && !isPLAcct) {
            cp.setNotC_NotPL(true);
        }
        if (!cp.isHasPL() && isPLAcct) {
            cp.setHasPL(true);
        }
        if (null != mainItem) {
            if (!cp.isHashMainCf()) {
                cp.setHashMainCf(true);
            }

            boolean in = true;
            // Outflow items, with direction "o", reduce cashtotalused and inflows increase it.
            // setCFStatus compares cashtotalused with cashtotalamt: a cash debit of 100 with an
            // inflow item of 100 gives 100 on both sides.
            if ("o".equals(mainItem.getString("direction"))) {
                // 流出
                cp.setCashtotalused(cp.getCashtotalused().subtract(mainCFAmt));
                cp.accumulate(cp.getOriDesignatedMainAmt(), oriMainCFAmt.negate(), cfCurrencyId);
                in = false;
            } else {
                // 流入
                cp.setCashtotalused(cp.getCashtotalused().add(mainCFAmt));
                cp.accumulate(cp.getOriDesignatedMainAmt(), oriMainCFAmt, cfCurrencyId);
            }

            boolean isDealactivity = mainItem.getBoolean("isdealactivity");

            // Items flagged isdealactivity feed cashAmt[0], the signed cash flow from those
            // activities, which setDesignStatus compares against net profit.
            if (isDealactivity) {
                if (in) {
                    cp.getCashAmt()[0] = cp.getCashAmt()[0].add(mainCFAmt);
                    cp.accumulate(cp.getOriAmtOnActivities(), oriMainCFAmt, cfCurrencyId);
                } else {
                    cp.getCashAmt()[0] = cp.getCashAmt()[0].subtract(mainCFAmt);
                    cp.accumulate(cp.getOriAmtOnActivities(), oriMainCFAmt.negate(), cfCurrencyId);
                }
            }

            if (!cp.isPlMainCf() && isPLAcct) {
                cp.setPlMainCf(true);
            }
        }
        // cashAmt[1] accumulates net profit as credit minus debit; for example, revenue credited
        // 60 adds 60.
        if (isPLAcct) {
            cp.getCashAmt()[1] = cp.getCashAmt()[1].add(creditLoc).subtract(debitLoc);
            cp.accumulate(cp.getOriNetProfit(), creditOri.subtract(debitOri), currencyId);
        }

        if (null != suppItem) {
            if (!cp.isHasSuppCf()) {
                cp.setHasSuppCf(true);
            }
            // cashAmt[2] holds the total of the supplementary amounts; setDesignStatus expects it
            // to equal cashAmt[0] minus cashAmt[1]. Supplementary original amounts are grouped
            // under the main cash-flow currency.
            cp.getCashAmt()[2] = cp.getCashAmt()[2].add(suppCFAmt);
            cp.accumulate(cp.getOriDesignatedSuppAmt(), oriSuppCFAmt, cfCurrencyId);
        }
    }

    /**
     * Works out mainstatus and suppstatus from the flags and totals in cp. dealOneVoucher resets
     * both to "0" first, so any branch that sets nothing leaves "0". Vouchers with sourcetype "1"
     * always get "0"/"0". Main status "3" means the designated main items match the cash movement,
     * "2" that they do not, and "1" that none are designated. For example, a cash debit of 100
     * with an inflow item of 100, plus a profit-and-loss credit of 100, gives mainstatus "3" when
     * the original amounts also balance.
     */
    protected void setCFStatus(DynamicObject voucherInfo, VoucherSaveValidatorParam cp) {
        if ("1".equals(voucherInfo.getString("sourcetype"))) {
            voucherInfo.set("mainstatus", "0");
            voucherInfo.set("suppstatus", "0");
            return;
        }
        if (cp.isHashCash()) {
            if (cp.isHasPL()) {
                if (cp.isHashMainCf()) {
                    // differenceWith returns true only when original-currency control is on for
                    // the voucher's org, book type and period and the two maps differ; when
                    // control is off, this always counts as balanced.
                    boolean isBalance = !differenceWith(cp.getOriDesignatedMainAmt(),
                            cp.getOriCashAccountDebitTotal(), voucherInfo);
                    if (cp.getCashtotalused().compareTo(cp.getCashtotalamt()) == 0 && isBalance) {
                        voucherInfo.set("mainstatus", "3");
                    } else {
                        voucherInfo.set("mainstatus", "2");
                    }
                    setDesignStatus(voucherInfo, cp);
                } else {
                    voucherInfo.set("mainstatus", "1");
                    voucherInfo.set("suppstatus", "0");
                }
            } else {
                if (cp.isNotC_NotPL()) {
                    if (cp.isHashMainCf()) {
                        boolean isBalance = !differenceWith(cp.getOriDesignatedMainAmt(),
                                cp.getOriCashAccountDebitTotal(), voucherInfo);
                        if (cp.getCashtotalused().compareTo(cp.getCashtotalamt()) == 0 && isBalance) {
                            voucherInfo.set("mainstatus", "3");
                        } else {
                            voucherInfo.set("mainstatus", "2");
                        }
                    } else {
                        voucherInfo.set("mainstatus", "1");
                    }
                    setDesignStatus(voucherInfo, cp);
                }
            }
        } else {
            // Without cash accounts there is no main status. The supplementary status follows
            // setDesignStatus when both kinds of non-cash account are present, and is "0" when
            // only profit-and-loss accounts are.
            if (cp.isHasPL()) {
                voucherInfo.set("mainstatus", "0");
                if (cp.isNotC_NotPL()) {
                    setDesignStatus(voucherInfo, cp);
                } else {
                    voucherInfo.set("suppstatus", "0");
                }
            } else {
                // With only non-cash, non-profit-and-loss accounts, suppstatus becomes "c" when
                // activity cash flow minus net profit equals the designated supplementary total
                // and the original amounts balance, "b" on a mismatch, and "a" when no
                // supplementary item is designated.
                if (cp.isNotC_NotPL()) {
                    if (cp.isHasSuppCf()) {
                        BigDecimal[] cashAmt = cp.getCashAmt();
                        BigDecimal suppAmt = cashAmt[0].subtract(cashAmt[1]);
                        AmountDimensionalMap<Object> subSuppMap = cp.getOriAmtOnActivities().getSubtractMap(cp.getOriNetProfit());
                        boolean isBalance = !differenceWith(subSuppMap, cp.getOriDesignatedSuppAmt(), voucherInfo);
                        if (suppAmt.compareTo(cashAmt[2]) == 0 && isBalance) {
                            voucherInfo.set("suppstatus", "c");
                        } else {
                            voucherInfo.set("suppstatus", "b");
                        }
                    } else {
                        voucherInfo.set("suppstatus", "a");
                    }
                } else {
                    voucherInfo.set("mainstatus", "0");
                    voucherInfo.set("suppstatus", "0");
                }
            }
        }
    }

    /**
     * Checks that the designated supplementary amounts equal activity cash flow minus net profit.
     * For example, activity 100 minus net profit 60 is 40, so a supplementary total of 40 gives
     * "3" when an item was designated. A mismatch gives "2" when supplementary items exist and "1"
     * when none do, except that a voucher with cash but no main items gets "0". A match with no
     * supplementary items also gives "0".
     */
    protected void setDesignStatus(DynamicObject voucherInfo, VoucherSaveValidatorParam cp) {
        BigDecimal[] cashAmt = cp.getCashAmt();
        BigDecimal suppAmt = cashAmt[0].subtract(cashAmt[1]);

        AmountDimensionalMap<Object> subSuppMap = cp.getOriAmtOnActivities().getSubtractMap(cp.getOriNetProfit());
        boolean isBalance = !differenceWith(subSuppMap, cp.getOriDesignatedSuppAmt(), voucherInfo);
        if (suppAmt.compareTo(cashAmt[2]) != 0 || !isBalance) {
            if (cp.isHashCash() && !cp.isHashMainCf()) {
                voucherInfo.set("suppstatus", "0");
            } else {
                if (cp.isHasSuppCf()) {
                    voucherInfo.set("suppstatus", "2");
                } else {
                    voucherInfo.set("suppstatus", "1");
                }
            }
        } else {
            if (suppAmt.compareTo(cashAmt[2]) == 0 && isBalance) {
                if (cp.isHasSuppCf()) {
                    voucherInfo.set("suppstatus", "3");
                } else {
                    voucherInfo.set("suppstatus", "0");
                }
            }

        }
    }

    /**
     * Finishes one voucher. It first validates the in-memory entries that have no id yet, then
     * either reports an empty voucher or writes the totals, description, ischeck and cash-flow
     * statuses. Last, it turns everything collected in the message builder into one error for the
     * voucher. A null voucher, before any row was read, does nothing.
     */
    protected void dealOneVoucher(ExtendedDataEntity exd, int entryCounts, DynamicObject v, List<DynamicObject> newentries,
                                  VoucherSaveValidatorParam cp) {
        if (v == null) {
            return;
        }
        // Recomputes the local-set flag in case cp was built without it, before the new entries
        // are accumulated.
        cp.setLocalSet(CashflowLocalSetUtil.isLocalSetThread(v.getLong("org_id"), v.getDate("bookeddate")));

        if (!newentries.isEmpty()) {
            for (DynamicObject entry : newentries) {
                DynamicObject acct = entry.getDynamicObject("account");
                if (null != acct) {
                    entryCounts++;
                    dealForEntry(cp, entry, v.getDate("bizdate"));
                }
            }
        }
        // Only entries with an account count, so a voucher whose entries all lack accounts is
        // reported as having none.
        if (entryCounts == 0) {
            addMessage(exd, ResManager.loadKDString("每张凭证至少应该有一条分录。", "VoucherSaveValidator_9",
                    GLApp.instance.oppluginModule()), ErrorLevel.Error);
        } else {
            v.set("debitlocamount", cp.getTotal()[0]);
            v.set("creditlocamount", cp.getTotal()[1]);
            v.set("vdescription", cp.getVdesc());

            String isCheck = v.getString("ischeck");
            // An ischeck value of "c" is never overwritten here. Otherwise "a" means neither a
            // cash account nor a journal account is present, and "b" means at least one is.
            if (!"c".equals(isCheck)) {
                if (!cp.isHashCash() && !cp.isExistJournalAccount()) {
                    v.set("ischeck", "a");
                } else {
                    v.set("ischeck", "b");
                }
            }


            // Both statuses are reset before setCFStatus, because several of its branches set only
            // one of them or neither.
            v.set("mainstatus", "0");
            v.set("suppstatus", "0");

            setCFStatus(v, cp);
        }

        // Errors appended by dealForEntry, baseValidate, the period checks and the reversal check
        // are reported together as a single error message.
        if (getMsgBuilder().getErrorMsg().length() > 0) {
            addMessage(exd, getMsgBuilder().getErrorMsg().toString(), ErrorLevel.Error);
        }
    }


    /**
     * Splits the voucher's in-memory entries: entries with an id go into entries, keyed by id, to
     * replace their stored rows; entries with id 0 are new and go into newentries.
     */
    private void resolveEntry(Map<Long, DynamicObject> entries, List<DynamicObject> newentries, DynamicObject v) {
        DynamicObjectCollection col = v.getDynamicObjectCollection("entries");
        for (DynamicObject o : col) {
            long entryId = o.getLong("id");
            if (entryId != 0) {
                entries.put(entryId, o);
            } else {
                newentries.add(o);
            }
        }
    }

    @Override
    protected void baseValidate(DynamicObject v, Map<Long, String> map) {

        // A voucher loaded from the database whose id no longer has a stored status has been
        // deleted, so no further status check is made.
        if (v.getDataEntityState().getFromDatabase() && !map.containsKey(v.getLong("id"))) {
            getMsgBuilder().appendErrorMsg(ResManager.loadKDString("该条数据已被删除。", "VoucherSaveValidator_10", GLApp.instance.oppluginModule()));
            return;
        }
        String status;
        // The stored status wins over the in-memory billstatus, since the record may have changed
        // since the page loaded.
        if (map.get(v.getLong("id")) != null) {
            status = map.get(v.getLong("id"));
        } else {
            status = v.getString("billstatus");
        }

        // Any status other than "A" is rejected. A null status, neither stored nor set in memory,
        // passes.
        if (status != null && !status.equals("A")) {
            getMsgBuilder().appendErrorMsg(ResManager.loadKDString("仅暂存凭证允许暂存。", "VoucherSaveValidator_11", GLApp.instance.oppluginModule()));
        }

    }

    /**
     * Validates a voucher entirely from its in-memory entries. A first loop records which kinds of
     * account are present and sums the supplementary amounts; a second loop validates each entry
     * without collecting cash-flow totals and, when cash-flow design is permitted, trims its
     * cash-flow fields with checkCF. Returns early with nothing set when the voucher has no book
     * or no entries collection.
     */
    @Override
    public void entryValidate(ExtendedDataEntity dataEntity) {
        DynamicObject v = dataEntity.getDataEntity();
        boolean localSet = CashflowLocalSetUtil.isLocalSetThread(v.getLong("org_id"), v.getDate("bookeddate"));

        DynamicObject book = v.getDynamicObject("book");
        if (book == null) {
            return;
        }
        long baseCur = book.getLong("basecurrency.id");
        if (v.get("localcur_id") == null || ((Long) v.get("localcur_id")).longValue() == 0) {
            v.set("localcur_id", baseCur);
        }

        VoucherSaveValidatorParam cp = new VoucherSaveValidatorParam(dataEntity);
        cp.setLocalSet(localSet);
        DynamicObjectCollection entrys = v.getDynamicObjectCollection("entries");
        if (entrys == null) {
            return;
        }
        int entryCounts = 0;
        boolean hasCashAcc = false;
        boolean hasPlAcc = false;
        boolean hasNcNpAcc = false;
        BigDecimal suppAmountSum = BigDecimal.ZERO;
        for (DynamicObject entry : entrys) {
            DynamicObject account = entry.getDynamicObject("account");
            if (account != null) {
                if (!hasCashAcc && GLUtil.isCashAcct(account)) {
                    hasCashAcc = true;
                }
                if (!hasPlAcc && GLUtil.isPLAcct(account)) {
                    hasPlAcc = true;
                }
                if (!hasNcNpAcc && GLUtil.isNCashNPLAcct(account)) {
                    hasNcNpAcc = true;
                }
                // The sum covers only entries that have an account; checkCF uses whether it is
                // zero to decide between the only-non-cash cases.
                suppAmountSum = suppAmountSum.add(entry.getBigDecimal("suppcfamount"));
            }
        }
        for (DynamicObject entry : entrys) {
            // Blank lines are validated but not counted, so a voucher containing only blank lines
            // fails the at-least-one-entry check.
            if (!VoucherUtils.isBlankLine(entry)) {
                entryCounts++;
            }
            validateDynamicEntry(cp, entry, false);

            if (CashFlowItemHelper.permitDesignCashflow(book.getLong("id"), v.getLong("period_id"))) {
                checkCF(hasCashAcc, hasPlAcc, hasNcNpAcc, suppAmountSum.compareTo(BigDecimal.ZERO) == 0, entry, localSet);
            }
        }
        // Runs after checkCF has trimmed the cash-flow fields, so the calculation sees the values
        // that will be saved.
        CashFlowItemHelper.calculateEntry(v, localSet);

        // Here the description always comes from the first entry, even a blank one, unlike the
        // row-based path, which takes the first non-null description.
        v.set("vdescription", entrys.isEmpty() ? "" : ((DynamicObject) entrys.get(0)).getString("edescription"));
        v.set("debitlocamount", cp.getTotal()[0]);
        v.set("creditlocamount", cp.getTotal()[1]);
        String checkStatus = v.getString("ischeck");
        // Unlike dealOneVoucher, "a" here also replaces an existing "c"; only the "b" case leaves
        // "c" unchanged.
        if (!cp.isHashCash() && !cp.isExistJournalAccount()) {
            v.set("ischeck", "a");
        } else if (!"c".equals(checkStatus)) {
            v.set("ischeck", "b");
        }

        if (entryCounts == 0) {
            getMsgBuilder().appendErrorMsg(ResManager.loadKDString("每张凭证至少应该有一条分录。", "VoucherSaveValidator_9",
                    GLApp.instance.oppluginModule()));
        }
    }

    /**
     * Validates one in-memory entry and normalizes its amounts, adding local debit and credit to
     * cp's totals. It returns early, with the entry not totalled, when the account is missing, the
     * business date is missing or later than the booked date, a budget account is used on a book
     * without budget accounting, or validateAC reports an error.
     */
    void validateDynamicEntry(VoucherSaveValidatorParam cp, DynamicObject entry, boolean collectCashFlow) {
        DynamicObject account = entry.getDynamicObject("account");
        if (account == null) {
            return;
        }
        Date entryBizDate = null;
        int seq = entry.getInt("seq");
        String accountNumber = account.getString("number");

        if (entryBizDateEnabled) {
            if ((entryBizDate = entry.getDate("ebizdate")) == null) {
                getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(seq, accountNumber,
                        ResManager.loadKDString("业务日期必录", "VoucherSaveValidator_27",
                                "fi-gl-opplugin")));

                return;
            }

            if (((IVoucherBizDateService) GLServiceFactory.getService(IVoucherBizDateService.class)).compareDate(entryBizDate, cp.getBookedDate()) > 0) {
                getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(seq, accountNumber,
                        String.format(ResManager.loadKDString("业务日期%1$s晚于记账日期%2$s。", "BizDateValidator_1", GLApp.instance.oppluginModule()), format.format(entryBizDate), format.format(cp.getBookedDate()))));

                return;
            }
        }

        long accountTypeId = account.getLong("accounttype_id");
        boolean budgetType = AccountType.isBudgetType(accountTypeId);
        if (!cp.isBudget() && budgetType) {
            getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(seq, accountNumber,
                    ResManager.loadKDString("此账簿未开启预算会计，无法录入预算科目。", "VoucherSaveValidator_21",
                            GLApp.instance.oppluginModule())));
            return;
        }

        long entryId = entry.getLong("id");
        // An entry counts as edited only when it has a positive id and was loaded from the
        // database; new entries from API clients must use accounts allowed for manual entry unless
        // the ignoreManual option is "true".
        boolean isEdit = entryId > 0 && entry.getDataEntityState().getFromDatabase();
        boolean isFromApi = RequestContext.get().getClient().equals("api");
        boolean ignoreManual = Boolean.parseBoolean(getOption().getVariableValue("ignoreManual", String.valueOf(false)));
        if (isFromApi && !isEdit && !ignoreManual && !account.getBoolean("ismanual")) {
            getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(seq, accountNumber,
                    ResManager.loadKDString("不支持手工录入，请重新选择。", "VoucherSaveValidator_26",
                            GLApp.instance.oppluginModule())));
        }
        if (null == cp.getVdesc()) {
            cp.setVdesc(entry.getString("edescription"));
        }

        // The debit/credit direction decides which side is kept: "1" keeps debit and zeroes
        // credit, anything else keeps credit and zeroes debit. A single entry therefore never
        // carries amounts on both sides.
        String entryDc = VoucherUtils.getEntryDc(entry);
        entry.set("entrydc", entryDc);
        if ("1".equalsIgnoreCase(entryDc)) {
            entry.set("creditlocal", BigDecimal.ZERO);
            entry.set("creditori", BigDecimal.ZERO);
        } else {
            entry.set("debitlocal", BigDecimal.ZERO);
            entry.set("debitori", BigDecimal.ZERO);
        }

        BigDecimal dl = entry.getBigDecimal("debitlocal");
        // Local amounts are rounded half-up to the base currency's scale before totalling; with
        // scale 2, 10.005 becomes 10.01.
        dl = dl.setScale(cp.getBaseCurrencyScale(), RoundingMode.HALF_UP);
        BigDecimal cl = entry.getBigDecimal("creditlocal");
        cl = cl.setScale(cp.getBaseCurrencyScale(), RoundingMode.HALF_UP);
        cp.getTotal()[0] = cp.getTotal()[0].add(dl);
        cp.getTotal()[1] = cp.getTotal()[1].add(cl);
        // For base-currency entries, original amounts must equal the rounded local amounts at a
        // rate of 1. Foreign amounts are rounded to the currency's own scale, or to the base scale
        // when the currency object is missing.
        if (entry.getLong("currency_id") == cp.getBaseCurId()) {
            entry.set("debitori", dl);
            entry.set("creditori", cl);
            entry.set("localrate", BigDecimal.ONE);
        } else {
            DynamicObject currency = entry.getDynamicObject("currency");
            int scale = currency == null ? cp.getBaseCurrencyScale()
                    : currency.getInt(CurrencyConstant.Entity_AMT_Scale.key);
            BigDecimal debitOriAmount = entry.getBigDecimal("debitori");
            BigDecimal creditOriAmount = entry.getBigDecimal("creditori");
            entry.set("debitori", debitOriAmount.setScale(scale, RoundingMode.HALF_UP));
            entry.set("creditori", creditOriAmount.setScale(scale, RoundingMode.HALF_UP));
        }

        BigDecimal price = entry.getBigDecimal("price");

        if (VoucherOption.enablePriceCheck() && price != null && price.compareTo(BigDecimal.ZERO) < 0) {
            getMsgBuilder().appendErrorMsg(
                    getMsgFormtter().createEntryErrorMsg(seq, accountNumber,
                            ResManager.loadKDString("单价不能为负数。", "VoucherSaveValidator_17",
                                    GLApp.instance.oppluginModule())));
        }

        // The selected measurement unit must belong to the account's unit group;
        // MeasureUnit.matchGroup decides this, including when either id is 0.
        if (!MeasureUnit.matchGroup(entry.getLong("measureunit.id"), account.getLong("measureunitgroup_id"))) {
            getMsgBuilder().appendErrorMsg(
                    getMsgFormtter().createEntryErrorMsg(seq, accountNumber,
                            ResManager.loadKDString("计量单位不在科目的计量单位分组内。",
                                    "VoucherSaveValidator_23", GLApp.instance.oppluginModule())));
        }
        boolean isQty = account.getBoolean("isqty");
        boolean isAc = account.getBoolean("accheck");
        // Fields the account does not track are cleared rather than rejected: quantity fields for
        // accounts without quantities, and business number and expiry date for accounts without
        // accheck.
        if (!isQty) {
            entry.set("measureunit", null);
            entry.set("measureunit_id", 0L);
            entry.set("quantity", 0);
            entry.set("price", 0);
        }

        if (!isAc) {
            entry.set("businessnum", null);
            entry.set("expiredate", null);
        } else {
            // An expiry-date error stops further checks on this entry, so flex values, currency
            // and cash flow are not validated and cash flags are not set.
            if (validateAC(cp, entry, seq, accountNumber, entryBizDate)) return;
        }
        // Flex-value availability is not checked for final-process, dap, reversal or synchronized
        // vouchers.
        if (!cp.isFinalProcess() && !cp.isDap() && !cp.isReverse() && !cp.isSynVoucher()) {
            validateFlexValueAvailable(entry, cp.getOrgId());
        }

        if (!cp.isHashCash() && (account.getBoolean("iscash")
                || account.getBoolean("iscashequivalent")
                || account.getBoolean("isbank"))) {
            cp.setHashCash(true);
        }
        if (!cp.isExistJournalAccount() && account.getBoolean("isjournal")) {
            cp.setExistJournalAccount(true);
        }

        // Currency is checked against the whole voucher's local currency, so cp's data entity must
        // be the voucher that owns this entry.
        checkCurrency(cp.getDataEntity(), entry)
                .ifPresent(s -> getMsgBuilder().appendErrorMsg(
                        getMsgFormtter().createEntryErrorMsg(seq, accountNumber, s)));

        validateCashFlow(cp, entry, collectCashFlow, budgetType, seq, accountNumber, account, dl, cl, accountTypeId);

    }

    /**
     * When cash-flow design is permitted for the book and period and the account is not a budget
     * account, the entry's main and supplementary items are checked and, if collectCashFlow is
     * true, added to cp exactly as dealForEntry does for rows. Otherwise both items and their
     * amounts are cleared from the entry.
     */
    void validateCashFlow(VoucherSaveValidatorParam cp, DynamicObject entry, boolean collectCashFlow, boolean budgetType, int seq, String accountNumber, DynamicObject account, BigDecimal dl, BigDecimal cl, long accountTypeId) {
        if (CashFlowItemHelper.permitDesignCashflow(cp.getBookId(), cp.getPeriodId()) && !budgetType) {
            DynamicObject mainCf = entry.getDynamicObject("maincfitem");
            DynamicObject supCf = entry.getDynamicObject("suppcfitem");

            // Only leaf cash-flow items may be posted; a non-leaf item on either side is one
            // error.
            if ((mainCf != null && !mainCf.getBoolean("isleaf"))
                    || (supCf != null && !supCf.getBoolean("isleaf"))) {
                getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(seq, accountNumber,
                        ResManager.loadKDString("凭证不能录入非明细现金流量项目，请检查现金流量项目是否为明细。",
                                "VoucherSaveValidator_12", GLApp.instance.oppluginModule())));
            }
            // An item of type "3" in the main slot, or of type "1" in the supplementary slot, is
            // rejected.
            if (mainCf != null && "3".equals(mainCf.getString("type"))) {
                getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(seq, accountNumber,
                        ResManager.loadKDString("“补充资料”录入的是“主表项目”",
                                "VoucherSaveValidator_24", GLApp.instance.oppluginModule())));
            }
            if (supCf != null && "1".equals(supCf.getString("type"))) {
                getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(seq, accountNumber,
                        ResManager.loadKDString("补充资料录入的是主表项目",
                                "VoucherSaveValidator_25", GLApp.instance.oppluginModule())));
            }

            // Main items whose direction is "b" are rejected, because the accumulation below
            // handles only "o" as outflow and treats everything else as inflow.
            if (mainCf != null && "b".equals(mainCf.getString("direction"))) {
                getMsgBuilder()
                        .appendErrorMsg(
                                getMsgFormtter().createEntryErrorMsg(seq, accountNumber, String
                                        .format(ResManager.loadKDString("主表项目%s的方向为流入流出",
                                                "VoucherSaveValidator_18",
                                                GLApp.instance.oppluginModule()),
                                                mainCf.getString("number"))));
            }

            // 净利润
            if (supCf != null && supCf.getBoolean("isprefit")) {
                getMsgBuilder()
                        .appendErrorMsg(
                                getMsgFormtter().createEntryErrorMsg(seq, accountNumber, String.format(
                                        ResManager.loadKDString("补充资料不允许录入净利润项目。",
                                                "VoucherSaveValidator_22",
                                                GLApp.instance.oppluginModule()),
                                        supCf.getString("number"))));
            }
            if (collectCashFlow) {
                long cfCurrencyId = entry.getLong("maincfcurrency_id");

                BigDecimal creditOri = entry.getBigDecimal("creditori");
                BigDecimal debitOri = entry.getBigDecimal("debitori");
                long currencyId = entry.getLong("currency.id");
                // As in dealForEntry, a cash entry adds to the cash movement and, when the local
                // setting is off, stops before the profit-and-loss flags and item amounts.
                if (account.getBoolean("iscash") || account.getBoolean("iscashequivalent") || account.getBoolean("isbank")) {
                    cp.setCashtotalamt(cp.getCashtotalamt().add(dl).subtract(cl));
                    cp.accumulate(cp.getOriCashAccountDebitTotal(), debitOri.subtract(creditOri), currencyId);
                    if (!cp.isLocalSet()) {
                        return;
                    }
                }
                boolean isPLAcct = GLUtil.isPLAcct(accountTypeId);
                if (!cp.isNotC_NotPL() && !isPLAcct) {
                    cp.setNotC_NotPL(true);
                }
                if (!cp.isHasPL() && isPLAcct) {
                    cp.setHasPL(true);
                }
                if (null != mainCf) {
                    if (!cp.isHashMainCf()) {
                        cp.setHashMainCf(true);
                    }
                    boolean in = true;
                    BigDecimal mainCFAmt = entry.getBigDecimal("maincfamount");
                    BigDecimal oriMainCFAmt = entry.getBigDecimal("maincforiamount");
                    if ("o".equals(mainCf.getString("direction"))) {
                        cp.setCashtotalused(cp.getCashtotalused().subtract(mainCFAmt));
                        cp.accumulate(cp.getOriDesignatedMainAmt(), oriMainCFAmt.negate(), cfCurrencyId);
                        in = false;
                    } else {
                        cp.setCashtotalused(cp.getCashtotalused().add(mainCFAmt));
                        cp.accumulate(cp.getOriDesignatedMainAmt(), oriMainCFAmt, cfCurrencyId);
                    }
                    boolean isDealactivity = mainCf.getBoolean("isdealactivity");
                    if (isDealactivity) {
                        if (in) {
                            cp.getCashAmt()[0] = cp.getCashAmt()[0].add(mainCFAmt);
                            cp.accumulate(cp.getOriAmtOnActivities(), oriMainCFAmt, cfCurrencyId);
                        } else {
                            cp.getCashAmt()[0] = cp.getCashAmt()[0].subtract(mainCFAmt);
                            cp.accumulate(cp.getOriAmtOnActivities(), oriMainCFAmt.negate(), cfCurrencyId);
                        }
                    }
                    if (!cp.isPlMainCf() && isPLAcct) {
                        cp.setPlMainCf(true);
                    }
                }
                if (isPLAcct) {
                    cp.getCashAmt()[1] = cp.getCashAmt()[1].add(cl).subtract(dl);
                    cp.accumulate(cp.getOriNetProfit(), creditOri.subtract(debitOri), currencyId);
                }
                if (null != supCf) {
                    if (!cp.isHasSuppCf()) {
                        cp.setHasSuppCf(true);
                    }
                    // Supplementary original amounts are grouped under the main cash-flow currency
                    // id, the same currency used for main items.
                    cp.getCashAmt()[2] = cp.getCashAmt()[2].add(entry.getBigDecimal("suppcfamount"));
                    cp.accumulate(cp.getOriDesignatedSuppAmt(), entry.getBigDecimal("suppcforiamount"), cfCurrencyId);
                }
            }
        } else {
            clearSupp(entry);
            clearMain(entry);
        }
    }

    /**
     * Returns true when an error was appended, so the caller stops validating the entry. The
     * expiry date is compared with the start of the business day, so an expiry date on the same
     * day as the business date passes whatever its time; an earlier day fails unless the bill
     * parameter allows it.
     */
    boolean validateAC(VoucherSaveValidatorParam cp, DynamicObject entry, int seq, String accountNumber, Date entryBizDate) {
        boolean exDateBeforeBizdate = BillParamUtil.getBooleanValue("83bfebc8000017ac",
                "fi.gl.voucher.expiredatebeforebizdate", false);
        Date expireDate = entry.getDate("expiredate");
        if (null == expireDate) {
            getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(seq, accountNumber,
                    ResManager.loadKDString("往来科目的到期日不能为空。", "VoucherSaveValidator_7", GLApp.instance.oppluginModule())));
            return true;
        } else if (!exDateBeforeBizdate
                && expireDate.before(DateUtil.makeDateOnDayStrart(entryBizDate == null ? cp.getBizDate() : entryBizDate))) {
            getMsgBuilder().appendErrorMsg(
                    getMsgFormtter().createEntryErrorMsg(seq, accountNumber,
                            ResManager.loadKDString("到期日必须晚于业务日期。", "VoucherSaveValidator_8",
                                    GLApp.instance.oppluginModule())));
            return true;
        }
        return false;
    }

    /**
     * Returns an error message when the entry's currency is not allowed by the account. For
     * "nocurrency", only the voucher's local currency is allowed. For "descurrency", the account's
     * listed currencies or the local currency are allowed. Any other currency type passes. The
     * local currency id falls back to localcur.id when localcur_id is 0.
     */
    protected Optional<String> checkCurrency(ExtendedDataEntity extendedDataEntity, DynamicObject entryDyn) {
        DynamicObject accDyn = entryDyn.getDynamicObject("account");
        String currType = accDyn.getString("acctcurrency");
        long currId = entryDyn.getLong("currency.id");

        DynamicObject vchDyn = extendedDataEntity.getDataEntity();
        long baseCurrId = vchDyn.getLong("localcur_id");
        if (baseCurrId == 0) {
            baseCurrId = vchDyn.getLong("localcur.id");
        }
        if ("nocurrency".equals(currType) && currId != baseCurrId) {
            return Optional.of(ResManager.loadKDString("未指定币种核算，请使用本位币。", "VoucherSaveValidator_14",
                    GLApp.instance.oppluginModule()));
        }
        if ("descurrency".equals(currType)) {
            DynamicObjectCollection currDynColl = accDyn.getDynamicObjectCollection("currencyentry");
            Set<Long> currIdSet = currDynColl.stream().map(x -> x.getLong("currency.id")).collect(Collectors.toSet());
            if (!currIdSet.contains(currId) && currId != baseCurrId) {
                return Optional.of(
                        ResManager.loadKDString("当前币种不包含在核算的币种中。", "VoucherSaveValidator_15",
                                GLApp.instance.oppluginModule()));
            }
        }
        return Optional.empty();
    }

    /**
     * Checks that the account and the main cash-flow item, looked up from the base-class caches,
     * are available to the org with this entry's values. Both errors are labelled with the entry's
     * sequence and account number.
     */
    private void validateFlexValueAvailable(DynamicObject entry, long orgId) {
        Optional<String> error = getAccountFlexValueValidateService().validateAvailable(
                getAccCache().get(entry.getLong("account.id")), entry, orgId);

        error.ifPresent(s -> getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(entry.getInt("seq"), entry.getString("account.number"), s)));

        Optional<String> mainCfItemError = getCashFlowItemFlexValueValidateService().validateAvailable(
                getCfMainItemCache().get(entry.getLong("maincfitem.id")), entry, orgId);

        mainCfItemError.ifPresent(s -> getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(entry.getInt("seq"), entry.getString("account.number"), s)));

    }

    /**
     * Clears cash-flow fields that do not apply to the entry, given the kinds of account on the
     * voucher. Nothing happens when the skip parameter is on, the entry has no account, or the
     * account is a budget account.
     */
    protected void checkCF(boolean hasCashAcc, boolean hasPlAcc, boolean hasNcNpAcc, boolean suppAmountSumZero, DynamicObject entry, boolean localSet) {
        if (GLBillParamEnum.VOUCHER_CASHFLOW_SAVEFIX_SKIP.getBooleanValue()) {
            return;
        }
        DynamicObject acct = entry.getDynamicObject("account");
        if (acct == null) {
            return;
        }
        if (AccountType.isBudgetType(acct.getLong("accounttype_id"))) {
            return;
        }
        DynamicObject mainCF = entry.getDynamicObject("maincfitem");
        boolean isCashAcct = GLUtil.isCashAcct(acct);
        boolean isPlAcct = GLUtil.isPLAcct(acct);

        boolean onlyCashAcc = hasCashAcc && !hasPlAcc && !hasNcNpAcc;
        boolean onlyPlAcc = !hasCashAcc && hasPlAcc && !hasNcNpAcc;
        boolean onlyNcNpAcc = !hasCashAcc && !hasPlAcc && hasNcNpAcc;

        // The voucher mixes cash with other accounts. Under the local setting, non-cash entries
        // lose their main item, non-cash non-profit-and-loss entries also lose their supplementary
        // item, and cash entries keep the supplementary item only when their main item is an
        // activity item. Without the local setting, cash entries lose both, and other entries keep
        // the supplementary item only when they have a main item and exactly one of
        // profit-and-loss account and activity item holds.
        if (hasCashAcc && !onlyCashAcc) {
            if (localSet) {
                if (!isCashAcct) {
                    clearMain(entry);
                    if (!isPlAcct) {
                        clearSupp(entry);
                    }
                } else if (mainCF == null || !mainCF.getBoolean("isdealactivity")) {
                    clearSupp(entry);
                }
            } else {
                if (isCashAcct) {
                    clearMain(entry);
                    clearSupp(entry);
                } else if (mainCF == null) {
                    clearSupp(entry);
                } else if (isPlAcct && mainCF.getBoolean("isdealactivity")) {
                    clearSupp(entry);
                } else if (!isPlAcct && !mainCF.getBoolean("isdealactivity")) {
                    clearSupp(entry);
                }
            }
        } else {
            // No cash, or only cash: main items never apply. Supplementary items are cleared for
            // only-cash or only-profit-and-loss vouchers, and for vouchers with only other
            // accounts whose supplementary sum is non-zero. For example, a voucher with only
            // profit-and-loss accounts loses both items on every entry.
            clearMain(entry);
            if (onlyCashAcc || onlyPlAcc || (onlyNcNpAcc && !suppAmountSumZero)) {
                clearSupp(entry);
            }
            if (!onlyNcNpAcc) {
                if (localSet && !isPlAcct) {
                    clearSupp(entry);
                } else if (!localSet && isPlAcct) {
                    clearSupp(entry);
                }
            }
        }
    }

    /**
     * maincfcurrency is shared by main and supplementary amounts, so it is cleared only when no
     * main item remains either.
     */
    private void clearSupp(DynamicObject entry) {
        entry.set("suppcfitem", null);
        entry.set("suppcfamount", BigDecimal.ZERO);
        entry.set("suppcforiamount", BigDecimal.ZERO);
        if (entry.get("maincfitem") == null) {
            entry.set("maincfcurrency", null);
        }
    }

    /**
     * Mirror of clearSupp: the shared currency survives while a supplementary item is still set.
     */
    private void clearMain(DynamicObject entry) {
        entry.set("maincfitem", null);
        entry.set("maincfamount", BigDecimal.ZERO);
        entry.set("maincfassgrp", null);
        entry.set("maincforiamount", BigDecimal.ZERO);
        if (entry.get("suppcfitem") == null) {
            entry.set("maincfcurrency", null);
        }
    }

    /**
     * The cache is keyed by org only, so the account table id is used just for the first query for
     * each org; later calls for that org return the cached set whatever table id is passed.
     */
    protected static Set<Long> getCurOrgUseAccount(Long orgid, long accountTableId) {
        Map<Long, Set<Long>> accountUseMap = (Map<Long, Set<Long>>) LocalCacheHelper
                .get(CacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_ORGUSE), Map.class);
        if (accountUseMap == null) {
            accountUseMap = new HashMap<>(10);
        }
        Set<Long> useAccountIds = accountUseMap.get(orgid);
        if (useAccountIds == null) {
            useAccountIds = AccountUtils.queryAccountIds(orgid, accountTableId, null);
            accountUseMap.put(orgid, useAccountIds);
            LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_ORGUSE), accountUseMap);
        }
        return useAccountIds;
    }

    /**
     * True only when original-currency control is enabled for the voucher's org, book type and
     * period and the two per-currency maps differ; with control off, callers always treat the
     * amounts as balanced.
     */
    private static boolean differenceWith(AmountDimensionalMap<Object> amountDimensionalMap, AmountDimensionalMap<Object> amountDimensionalMap1, DynamicObject voucherInfo) {
        //获取参数现金流量原币控制
        long orgId = voucherInfo.getLong("org.id");
        long bookTypeId = voucherInfo.getLong("booktype.id");
        long periodId = voucherInfo.getLong("period.id");
        return ((ICashFlowOriginalCurrencyService) GLServiceFactory
                .getService(ICashFlowOriginalCurrencyService.class))
                .enableState(orgId, bookTypeId, periodId) && amountDimensionalMap.differenceWith(amountDimensionalMap1, true).isPresent();
    }

    /**
     * Builds "org-booktype"; for example, org 100 and book type 7 give "100-7". handelCommonAssist
     * splits this on "-", and the second pass extends it with "-comassist<i>".
     */
    private String getOrgBookTypeKey(Long orgId, Long bookTypeId) {
        return orgId + "-" + bookTypeId;
    }

    /**
     * Column list for the entry query in validate(). The aliases fid, accountnumber (the joined
     * account's number) and entryseq, and the unprefixed column names, are exactly the names
     * dealForEntry and validateForDataSetRow read from each row, so renaming any of them breaks
     * those reads.
     */
    public final static String FIELDS = "e.fid fid," + "fentryid," + "fmaincfcurrencyid," + "fmaincfitemid,"
            + "fmaincfamount," + "fmaincforiamount," + "fsuppcfitemid," + "fsuppcfamount," + "fsuppcforiamount,"
            + "fdescription," + "faccountid," + "fcurrencyid," + "fiscash," + "fisbank," + "faccheck," + "fisjournal,"
            + "fexpiredate," + "faccounttypeid, " + "fiscashequivalent,"
            + "flocaldebit," + "foriginaldebit," + "flocalcredit," + "foriginalcredit," + "b.fnumber accountnumber,"
            + "e.fseq entryseq," + "flocalexchangerate," + "e.fmeasureunitid," + "e.fquantity," + "e.fprice,"
            + "e.febizdate";
}
