/*
 * Validates the common-dimension entries of accounting books before a save. validate first groups
 * the books by their set of common-dimension ids and takes one distributed lock per set, storing
 * each lock in a map shared with the caller. It then loads the stored copy of every book and runs
 * normalCheck, checkLicense and checkRef in turn; the first stage that fails adds an error message
 * for that book. normalCheck chains the entry-level rules and ends by comparing dimension order
 * against every other stored book that shares those dimensions. isModifyCommAstEntry compares the
 * incoming and stored entries by dimension id and three flags, and decides whether the license and
 * reference checks apply at all.
 */
package kd.fi.gl.opplugin.comassist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.enums.BizType;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistService;
import kd.fi.bd.util.AccountBookUtil;
import kd.fi.bd.util.AccountTableUtil;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.constant.AccountBook;
import kd.fi.gl.util.GLApp;

/**
 * 公共维度、账簿耦合的必录是否校验、是否平衡公共维度、是否往来核算
 */
public class BookCommonAssistEntryValidator extends AbstractValidator {

    /**
     * Locks held so far, keyed by the string from generateLockKey and supplied by the
     * constructor's caller. doLock adds to this map and treats an existing key as a conflict. This
     * class never releases or removes an entry.
     */
    private final Map<String, DLock> dimensionLocks;

    /**
     * Properties loaded for the stored copy of each book: just enough to compare the entries in
     * isModifyCommAstEntry (dimension, balance, required and reciprocal flags, seq).
     */
    private final static String COMM_ASS_ENTITY_FIELDS = "id, " +
            "comasstentryentity.commonassist," +
            "comasstentryentity.isbalance, " +
            "comasstentryentity.isrequire, " +
            "comasstentryentity.reciprocal, " +
            "comasstentryentity.seq";


    public BookCommonAssistEntryValidator(Map<String, DLock> dimensionLocks) {
        this.dimensionLocks = dimensionLocks;
        // Sets the operation name shown alongside the validation messages; the resource text is
        // the save operation.
        this.setOperationName(ResManager.loadKDString("保存", "BookCommonAssistEntryValidator_0", GLApp.instance.oppluginModule()));
    }

    @Override
    public void validate() {
        // Looked up once per validate call. It is handed to every book in the loop below.
        ICommonAssistService commonAssistService = BDGLServiceFactory.getService(ICommonAssistService.class);
        // Read once, so every book in the batch is judged against the same license state.
        boolean hasLicense = AccountTableUtil.getHasLicense().getHasLicense();
        //锁定账簿。
        this.doLock(this.getDataEntities());
        // 本次要保存的会计账簿ID
        Set<Long> accountBookIds = Arrays.stream(this.getDataEntities()).filter(x -> Objects.nonNull(x.getDataEntity()))
                .map(x -> x.getDataEntity().getLong("id")).collect(Collectors.toSet());
        // 根据ID在数据库中查询对应的会计账簿
        Map<Long, DynamicObject> accountBookFromDBMap = this.getAccountBookFromDB(accountBookIds, COMM_ASS_ENTITY_FIELDS);
        // Every entity is still checked here, including one that doLock already flagged with a
        // lock-conflict error. Each book can therefore get more than one message.
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject accountBookDy = dataEntity.getDataEntity();
            long accountBookId = accountBookDy.getLong("id");
            // Null for a book that is not yet stored. checkLicense, checkRef and
            // validateComAsstControlMode all read null as "new book".
            DynamicObject dbAccountBook = accountBookFromDBMap.get(accountBookId);
            DynamicObject accountTable = accountBookDy.getDynamicObject("accounttable");
            // A book without an account table gets id 0, which makes the enable flag false without
            // calling the service.
            long accountTableId = accountTable != null ? accountTable.getLong("id") : 0L;
            boolean isEnableComAssist = accountTableId > 0L && commonAssistService.isEnableComAssist(accountTableId);
            // Entry-level rules come first. A book whose entries are malformed gets only that
            // message, and the license and reference checks are skipped for it.
            Optional<String> checkRes = this.normalCheck(accountBookDy);
            if (checkRes.isPresent()) {
                this.addMessage(dataEntity, checkRes.get(), ErrorLevel.Error);
            } else {
                // Runs only when the entries are well formed. It is also the only gate before the
                // reference check, so an unlicensed change never queries business data.
                Optional<String> licenseRes = checkLicense(hasLicense, accountBookDy, dbAccountBook);
                if (licenseRes.isPresent()) {
                    this.addMessage(dataEntity, licenseRes.get(), ErrorLevel.Error);
                } else {
                    Optional<String> bizRes = checkRef(accountBookDy, dbAccountBook);
                    if (bizRes.isPresent()) {
                        this.addMessage(dataEntity, bizRes.get(), ErrorLevel.Error);
                    }
                }
            }
        }

    }

    //检查是否有许可
    protected Optional<String> checkLicense(boolean hasLicense, DynamicObject accountBookDy, DynamicObject dbAccountBook) {
        // With a license, any change to the common dimensions is allowed. The rest only decides
        // whether an unlicensed save touches them.
        if (hasLicense) {
            return Optional.empty();
        }
        DynamicObjectCollection comAsstEntryColl = accountBookDy.getDynamicObjectCollection(AccountBook.BOOK_COMASST_ENTRY);
        boolean isMaintainedComAssist = false;
        // A new book counts as a change as soon as it has any entry. A stored book counts only
        // when isModifyCommAstEntry reports a difference, so re-saving unchanged entries without a
        // license passes.
        if (dbAccountBook == null) {
            if (!CollectionUtils.isEmpty(comAsstEntryColl)) {
                isMaintainedComAssist = true;
            }
        } else {
            boolean isModifyCommAstEntry = isModifyCommAstEntry(accountBookDy, dbAccountBook);
            if (isModifyCommAstEntry) {
                isMaintainedComAssist = true;
            }
        }
        if (isMaintainedComAssist) {
            return Optional.of(ResManager.loadKDString("没有许可，不允许修改公共维度。", "BookCommonAssistEntryValidator_12", GLApp.instance.oppluginModule()));
        }
        return Optional.empty();
    }

    //引用的校验
    protected Optional<String> checkRef(DynamicObject accountBookDy, DynamicObject dbAccountBook) {
        // Only stored books whose entries actually changed are checked. New books and unchanged
        // entries return empty without querying business data.
        if (dbAccountBook != null && isModifyCommAstEntry(accountBookDy, dbAccountBook)) {
            String accountBookNum = accountBookDy.getString("number");
            long accountBookId = accountBookDy.getLong("id");
            // Asks whether business data already exists for this single book. Any result other
            // than NONE blocks the change.
            BizType bizType = AccountBookUtil.checkBizHappen(Collections.singletonList(accountBookId));

            if (bizType.getBizType() != BizType.NONE.getBizType()) {
                String bizTypeDesc = BizType.getBizTypeDesc(bizType.getBizType());

                String info;
                // The ISENDINIT state gets wording that uses the type description as a state of
                // the book. Every other type is reported as existing data of that kind.
                if (bizType == BizType.ISENDINIT) {
                    info = ResManager.loadKDString("会计账簿“%1$s”%2$s，不允许更改公共维度设置。", "BookCommonAssistEntryValidator_1", GLApp.instance.oppluginModule(), accountBookNum, bizTypeDesc);
                } else {
                    info = ResManager.loadKDString("会计账簿“%1$s”已存在“%2$s”数据，不允许更改公共维度设置。", "BookCommonAssistEntryValidator_2", GLApp.instance.oppluginModule(), accountBookNum, bizTypeDesc);
                }
                return Optional.of(info);
            }
            return Optional.empty();
        }
        return Optional.empty();
    }

    /**
     * 校验公共维度控制方式
     */
    protected Optional<String> validateComAsstControlMode(boolean isEnableComAssist, DynamicObject accountBookDy, DynamicObject dbAccountBook) {
        // The import type comes from the operation variables. It is empty or missing for an
        // ordinary save, which skips the import-only branches below.
        OperateOption option = this.getOption();
        Map<String, String> opParams = option.getVariables();
        String importType = opParams.get("importtype");
        // 如果勾选了科目表控制公共维度，以下导入情况不允许导入公共维度：1. 新增 2.覆盖导入
        if (isEnableComAssist && dbAccountBook == null && !StringUtils.isEmpty(importType)) {
            // Reached only for a new book, imported, whose account table controls common
            // dimensions. Any entry rejects the import, whatever its import type.
            DynamicObjectCollection commAssistEntryDyCollection = accountBookDy.getDynamicObjectCollection(AccountBook.BOOK_COMASST_ENTRY);
            if (!commAssistEntryDyCollection.isEmpty()) {
                String info = ResManager.loadKDString("科目表已启用公共维度，不允许在会计账簿上新增公共维度信息。", "BookCommonAssistEntryValidator_10", GLApp.instance.oppluginModule());
                return Optional.of(info);
            }
        }

        // For a stored book under account-table control, the check applies only when the entries
        // differ from the stored ones.
        if (isEnableComAssist && dbAccountBook != null) {
            // 没变就不走验证逻辑了
            if (!isModifyCommAstEntry(accountBookDy, dbAccountBook)) {
                return Optional.empty();
            }

            // 如果勾选了科目表控制公共维度，覆盖导入时不允许导入公共维度
            if (!StringUtils.isEmpty(importType)) {
                // Only the override import type is rejected here. Any other non-empty import type
                // that changes the entries falls through and returns empty.
                if ("override".equals(importType)) {
                    String info = ResManager.loadKDString("科目表已启用公共维度，会计账簿上不允许维护公共维度信息。", "BookCommonAssistEntryValidator_11", GLApp.instance.oppluginModule());
                    return Optional.of(info);
                }
            }
        }

        return Optional.empty();
    }

    /**
     * 从数据库中加载会计账簿
     */
    protected Map<Long, DynamicObject> getAccountBookFromDB(Set<Long> accountTableIdSet, String selectProperties) {
        // Keyed by book id so validate can match each incoming entity with its stored copy.
        Map<Long, DynamicObject> accountBookIdToDyoMap = new HashMap<>(8);
        // An empty or null id set returns an empty map without querying. Every book in the batch
        // is then treated as new.
        if (kd.bos.util.CollectionUtils.isNotEmpty(accountTableIdSet)) {
            // One query for the whole batch, restricted to the given ids and loading only the
            // requested properties. Ids with no stored book simply have no map entry.
            DynamicObject[] accountBookDys = BusinessDataServiceHelper.load("gl_accountbook", selectProperties, new QFilter[]{new QFilter("id", "in", accountTableIdSet)});
            for (DynamicObject accountTableDyo : accountBookDys) {
                accountBookIdToDyoMap.put(accountTableDyo.getLong("id"), accountTableDyo);
            }
        }
        return accountBookIdToDyoMap;
    }

    /**
     * 锁账簿：按照公共维度锁定账簿
     */
    protected void doLock(ExtendedDataEntity[] dataEntities) {
        //key - 公共维度，value - 维度相同的账簿
        Map<String, Set<ExtendedDataEntity>> comAssGroupToDataEntityMap = new HashMap<>(8);

        // Books without any common-dimension entry take no lock and get no lock error.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject accountBookDy = dataEntity.getDataEntity();
            DynamicObjectCollection comAssistEntry = accountBookDy.getDynamicObjectCollection(AccountBook.BOOK_COMASST_ENTRY);
            if (comAssistEntry.isEmpty()) {
                continue;
            }
            String lockKey = this.generateLockKey(comAssistEntry);
            // Books with the same dimension set in any order share one key. Two such books in one
            // batch are therefore locked, or reported, together.
            comAssGroupToDataEntityMap.computeIfAbsent(lockKey, x -> new HashSet<>(8)).add(dataEntity);
        }

        // 一个公共维度组合对应一把锁
        for (Map.Entry<String, Set<ExtendedDataEntity>> entry : comAssGroupToDataEntityMap.entrySet()) {
            String key = entry.getKey();
            //判断存不存在这个锁了
            if (!dimensionLocks.containsKey(key)) {
                //不存在的话，创建锁
                DLock lock = DLock.create(key).fastMode(); // 使用快速模式
                if (lock.tryLock()) {
                    dimensionLocks.put(key, lock);
                } else {
                    this.buildErrMess(entry);
                }
            } else {
                this.buildErrMess(entry);
            }
        }
    }

    // 如果尝试获取锁失败，则设置错误消息
    protected void buildErrMess(Map.Entry<String, Set<ExtendedDataEntity>> entry) {
        // The message names the user of the current request context, which is the user doing this
        // save, not the holder of the lock.
        String errMess = ResManager.loadKDString("“%s”正在保存相同公共维度的组合，请稍后再试。", "BookCommonAssistEntryValidator_3", GLApp.instance.oppluginModule(),
                RequestContext.get().getUserName());
        // Each book in the group gets the same error. None is chosen to proceed.
        entry.getValue().forEach(x -> this.addMessage(x, errMess, ErrorLevel.Error));
    }

    /**
     * 生成锁的key
     */
    protected String generateLockKey(DynamicObjectCollection entries) {
        // 按照公共维度ID排序
        List<Long> properties = entries.stream().map(x -> x.getLong(AccountBook.COMMON_ASSIST + ".id")).sorted().collect(Collectors.toList());

        // 将排序后的ID用_连接
        return "DIM_LOCK_" + String.join("_", properties.stream().map(String::valueOf).toArray(String[]::new));
    }

    /**
     * 验证两个会计账簿中包含的公共维度相同时，公共维度的排序顺序需要一致
     */
    protected Optional<String> checkCommAssistGroupExist(DynamicObject accountBookDy) {
        // This book's own stored copy is excluded from the query below, so a book is never
        // compared with itself.
        long accountBookId = accountBookDy.getLong("id");
        DynamicObjectCollection commAssistEntryDyCollection = accountBookDy.getDynamicObjectCollection(AccountBook.BOOK_COMASST_ENTRY);
        // 如果当前的账簿未设置公共维度、或者是公共维度只有一个，就不存在组合一致性的问题
        if (commAssistEntryDyCollection.isEmpty() || commAssistEntryDyCollection.size() == 1) {
            return Optional.empty();
        }
        // 会计账簿包含的公共维度 【公共维度ID， 应用序号】
        Map<Long, Integer> commAssistIdToSeqMap = commAssistEntryDyCollection.stream().collect(Collectors.toMap(
                x -> x.getLong(AccountBook.COMMON_ASSIST + ".id"),
                x -> x.getInt("seq")));
        Map<Long, Map<Long, Integer>> groupEntryInfoMap = this.getDBBookComAssistInfo(accountBookId, commAssistIdToSeqMap);
        // 会计账簿包含的公共维度
        List<Long> comAssistIds = new ArrayList<>(commAssistIdToSeqMap.keySet());
        // Sorted ids joined with commas identify the set, whatever the order. Ids 20 and 10 give
        // "10,20".
        comAssistIds.sort((a, b) -> a.compareTo(b));
        String entryItems = comAssistIds.stream().map(Object::toString).collect(Collectors.joining(","));

        for (Map.Entry<Long, Map<Long, Integer>> entryInfo : groupEntryInfoMap.entrySet()) {
            // 当前遍历到公共维度组合
            Map<Long, Integer> existGroupIds = entryInfo.getValue();
            List<Long> dbComAsstIds = new ArrayList<>(existGroupIds.keySet());
            // Defensive skip; each map created by getDBBookComAssistInfo receives at least one
            // value.
            if (CollectionUtils.isEmpty(dbComAsstIds)) {
                continue;
            }
            dbComAsstIds.sort((a, b) -> a.compareTo(b));
            String dbEntryItems = dbComAsstIds.stream().map(Object::toString).collect(Collectors.joining(","));
            // Only stored books with exactly the same set are compared. A book holding {10,30}
            // gives "10,30" and is ignored against "10,20".
            if (dbEntryItems.equals(entryItems)) {
                // 验证当前会计账簿中与数据库中的会计账簿的公共维度组合顺序是否一致
                for (Map.Entry<Long, Integer> existCommAssistInfo : existGroupIds.entrySet()) {
                    long comAssistId = existCommAssistInfo.getKey();
                    int seq = existCommAssistInfo.getValue();
                    // 如果顺序不一致，就返回错误信息，并且退出处理
                    if (commAssistIdToSeqMap.get(comAssistId) != seq) {
                        String bookNumber = accountBookDy.getString("number");
                        return this.buildErrMessage(bookNumber, commAssistEntryDyCollection, entryInfo);
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * <公共维度组合顺序不一致> 构建错误信息
     */
    protected Optional<String> buildErrMessage(String bookNumber, DynamicObjectCollection commAssistEntryDyCollection, Map.Entry<Long, Map<Long, Integer>> entryInfo) {
        // At least two entries exist here, because checkCommAssistGroupExist returns early for one
        // or none. The names are taken in collection order.
        String comAssistName1 = commAssistEntryDyCollection.get(0).getDynamicObject(AccountBook.COMMON_ASSIST).getString("name");
        String comAssistName2 = commAssistEntryDyCollection.get(1).getDynamicObject(AccountBook.COMMON_ASSIST).getString("name");
        String comAssistNameGroup1 = comAssistName1 + "+" + comAssistName2;
        // The existing book's order is written as these two names swapped, not read from that
        // book's stored seq values.
        String comAssistNameGroup2 = comAssistName2 + "+" + comAssistName1;
        long dbAccountBookId = entryInfo.getKey();
        // Loads only the number of the conflicting book, by id, through the cache, for use in the
        // message.
        DynamicObject dbAccountBook = BusinessDataServiceHelper.loadSingleFromCache(dbAccountBookId, "gl_accountbook", "number");
        String errMessage = ResManager.loadKDString(
                "会计账簿“%1$s”的公共维度组合顺序“%2$s”与已有账簿“%3$s”的顺序“%4$s”不同，请调整为一致顺序后保存。",
                "BookCommonAssistEntryValidator_5", GLApp.instance.oppluginModule(),
                bookNumber, comAssistNameGroup1, dbAccountBook.getString("number"), comAssistNameGroup2);
        return Optional.of(errMessage);
    }

    /**
     * 获取所有的会计账簿包含的公共维度组合信息
     *
     * @param accountBookId         当前指定的账簿
     * @param commAssistIdToSeqMap  当前账簿的公共维度组合信息
     * @return groupEntryInfoMap    key：会计账簿ID  value：【公共维度ID、公共维度的应用序号】
     */
    protected Map<Long, Map<Long, Integer>> getDBBookComAssistInfo(long accountBookId, Map<Long, Integer> commAssistIdToSeqMap) {
        SqlBuilder sql = new SqlBuilder();
        // Self-join: alias b picks every other book that holds at least one of the given
        // dimensions, and alias a returns all entries of those books. Example: with {10,20} asked
        // for, a book holding {10,30} returns both of its rows.
        sql.append("select a.fid,a.fcomassistid,a.fseq from T_BD_ACCOUNTBOOKS_CAE a inner join T_BD_ACCOUNTBOOKS_CAE b ");
        sql.append("on a.fid = b.fid where b.fid != ? ", accountBookId);
        // Several b rows can match the same book, which repeats its a rows. Because put overwrites
        // with the same seq, the nested map stays the same.
        sql.appendIn("and b.fcomassistid ", commAssistIdToSeqMap.keySet().toArray());
        Map<Long, Map<Long, Integer>> groupEntryInfoMap = new HashMap<>(8);
        // The DataSet is closed by try-with-resources even when reading a row fails.
        try (DataSet dataSet = DB.queryDataSet("queryDescAsstactTypeDataSet", DBRoute.of("fi"), sql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                long id = row.getLong("fid");
                // Groups rows by book id. The inner map goes from dimension id to that book's seq
                // for it.
                groupEntryInfoMap.computeIfAbsent(id, x -> new HashMap<>(8)).put(row.getLong("fcomassistid"), row.getInteger("fseq"));
            }
        }
        return groupEntryInfoMap;
    }

    /**
     * 公共维度正常性校验
     */
    protected Optional<String> normalCheck(DynamicObject accountBookDy) {
        DynamicObjectCollection commAssistEntryDyCollection = accountBookDy.getDynamicObjectCollection(AccountBook.BOOK_COMASST_ENTRY);
        // A book with no entries passes every rule.
        if (CollectionUtils.isEmpty(commAssistEntryDyCollection)) {
            return Optional.empty();
        }
        // The limit comes from a bill parameter and falls back to 2 when it is not set. For
        // example, three entries against a limit of 2 fail here.
        Integer comAssistMaxCount = BillParamUtil.getIntegerValue(
                "P9H6JC5EVP1", "fi.bd.accounttable.comAssistMaxCount", 2);
        if (commAssistEntryDyCollection.size() > comAssistMaxCount) {
            return Optional.of(ResManager.loadKDString("公共维度最多设置“%1$s”个。", "BookCommonAssistEntryValidator_6", GLApp.instance.oppluginModule(), comAssistMaxCount));
        }
        // 防重复维度校验
        Optional<String> dumpCheckRes = this.checkDumpCommonAssist(commAssistEntryDyCollection);
        if (dumpCheckRes.isPresent()) {
            return dumpCheckRes;
        }
        // 平衡维度校验
        Optional<String> balanceComAssistCheckRes = this.checkBalanceCommonAssist(commAssistEntryDyCollection);
        if (balanceComAssistCheckRes.isPresent()) {
            return balanceComAssistCheckRes;
        }
        // 往来核算排序校验
        Optional<String> reciprocalComAssistCheckRes = this.checkReciprocalCommAssist(commAssistEntryDyCollection);
        if (reciprocalComAssistCheckRes.isPresent()) {
            return reciprocalComAssistCheckRes;
        }
        Optional<String> comAssistMustInputCheckRes = this.checkComAssistMustInput(commAssistEntryDyCollection);
        if (comAssistMustInputCheckRes.isPresent()) {
            return comAssistMustInputCheckRes;
        }
        // The database comparison runs last, so it is reached only by entries that passed every
        // local rule.
        return this.checkCommAssistGroupExist(accountBookDy);
    }

    /**
     * 防重复维度校验
     */
    protected Optional<String> checkDumpCommonAssist(DynamicObjectCollection commAssistEntryDyCollection) {
        Set<String> valueSourceSet = new HashSet<>(8);
        for (DynamicObject assistDy : commAssistEntryDyCollection) {
            DynamicObject commAssistDy = assistDy.getDynamicObject("commonassist");
            // Checked before the value source is read. A row with no dimension stops the scan at
            // once with its own message.
            if (commAssistDy == null) {
                return Optional.of(ResManager.loadKDString("公共维度分录中存在空行，请检查并删除。", "BookCommonAssistEntryValidator_10", GLApp.instance.oppluginModule()));
            }
            String valueType = commAssistDy.getString("valuetype");
            String valueSourceId;
            // Value type "1" is keyed by the number of its value source. Any other type is keyed
            // by its assistant type id with a fixed prefix, so two dimensions over the same
            // assistant type collide.
            if ("1".equals(valueType)) {
                valueSourceId = commAssistDy.getString("valuesource.number");
            } else {
                DynamicObject assistantType = commAssistDy.getDynamicObject("assistanttype");
                valueSourceId = "bos_assistantdata_detail_" + assistantType.getLong("id");
            }
            // add returns false on the second occurrence of a key, so the first repeated source
            // ends the scan with an error.
            if (valueSourceSet.add(valueSourceId)) {
                continue;
            }
            return Optional.of(ResManager.loadKDString("公共维度值来源或辅助值来源不唯一。", "BookCommonAssistEntryValidator_9", GLApp.instance.oppluginModule(), assistDy.getDynamicObject("commonassist").getString("number")));
        }
        return Optional.empty();
    }

    /**
     * 往来核算排序校验
     */
    protected Optional<String> checkReciprocalCommAssist(DynamicObjectCollection commAssistEntryDyCollection) {
        List<Integer> reciprocalCommAssists = commAssistEntryDyCollection.stream()
                .filter(x -> Objects.nonNull(x.get(AccountBook.COMMON_ASSIST)))
                .filter(x -> x.getBoolean(AccountBook.BOOK_COMASST_ISRECIPROCAL))
                .map(x -> x.getInt("seq"))
                .sorted()
                .collect(Collectors.toList());
        if (reciprocalCommAssists.isEmpty()) {
            return Optional.empty();
        }
        // Fails when the lowest reciprocal seq is above 1. Reciprocal only on seq 2 gives [2] and
        // fails; reciprocal on seq 1 and 2 gives [1,2] and passes.
        if (reciprocalCommAssists.get(0) > 1) {
            return Optional.of(ResManager.loadKDString("第一个公共维度不是往来核算维度，不允许单独设置第二个公共维度为往来核算。", "BookCommonAssistEntryValidator_4", GLApp.instance.oppluginModule()));
        }
        return Optional.empty();
    }

    /**
     * 平衡公共维度只能设置第一，且个数不能超过参数设定的上限
     */
    protected Optional<String> checkBalanceCommonAssist(DynamicObjectCollection commAssistEntryDyCollection) {
        // 过滤出平衡公共维度
        List<Integer> balanceCommAssistSeqs = commAssistEntryDyCollection.stream()
                .filter(x -> Objects.nonNull(x.get(AccountBook.COMMON_ASSIST)))
                .filter(x -> x.getBoolean(AccountBook.BOOK_COMASST_ISBALANCE))
                .map(x -> x.getInt("seq"))
                .collect(Collectors.toList());
        // 如果没有平衡公共维度，则直接退出
        if (balanceCommAssistSeqs.isEmpty()) {
            return Optional.empty();
        }
        // The limit comes from a bill parameter and falls back to 1 when it is not set.
        Integer balanceAssistMaxCount = BillParamUtil.getIntegerValue(
                "P9H6JC5EVP1", "fi.bd.accounttable.balanceAssistMaxCount", 1);
        // 平衡公共维度个数校验
        if (balanceCommAssistSeqs.size() > balanceAssistMaxCount) {
            return Optional.of(ResManager.loadKDString("平衡公共维度只能设置“%1$s”个。", "BookCommonAssistEntryValidator_8", GLApp.instance.oppluginModule(), balanceAssistMaxCount));
        }
        // 平衡公共维度只能设置在第一
        if (balanceCommAssistSeqs.get(0) != 1) {
            return Optional.of(ResManager.loadKDString("平衡公共维度只能设置到第一行。", "BookCommonAssistEntryValidator_7", GLApp.instance.oppluginModule()));
        }
        return Optional.empty();
    }


    /**
     * Compares the incoming book's entries with its stored copy. The caller must pass a non-null
     * stored book.
     */
    protected boolean isModifyCommAstEntry(DynamicObject accountBookDy, DynamicObject dbAccountBook) {
        DynamicObjectCollection dbComAssts = dbAccountBook.getDynamicObjectCollection(AccountBook.BOOK_COMASST_ENTRY);
        DynamicObjectCollection comAssts = accountBookDy.getDynamicObjectCollection(AccountBook.BOOK_COMASST_ENTRY);
        // 两个集合都为空，就没改变
        if (CollectionUtils.isEmpty(dbComAssts) && CollectionUtils.isEmpty(comAssts)) {
            return false;
        }
        // 数据库的不为空，现在的为空，修改了
        if (!CollectionUtils.isEmpty(dbComAssts) && CollectionUtils.isEmpty(comAssts)) {
            return true;
        }
        // 数据库的为空，现在的不为空，修改了
        if (CollectionUtils.isEmpty(dbComAssts) && !CollectionUtils.isEmpty(comAssts)) {
            return true;
        }

        // A different entry count is a change, with no need to look at the contents.
        if (dbComAssts.size() != comAssts.size()) {
            return true;
        }
        // Both sides are keyed by dimension id. Seq is not taken, so reordering the same
        // dimensions with the same flags reads as unchanged.
        Map<Long, Map<String, Boolean>> dbComAstFieldsProp = this.getComAstFieldsProp(dbComAssts);
        Map<Long, Map<String, Boolean>> comAstFieldsProp = this.getComAstFieldsProp(comAssts);

        return this.compareAccountEntryIsModified(dbComAstFieldsProp, comAstFieldsProp);
    }

    // 判断两个会计账簿上的公共维度和其字段值是否有差异:dbComAstFieldsProp是修改前的，comAstFieldsProp是修改后的
    protected boolean compareAccountEntryIsModified(
            Map<Long, Map<String, Boolean>> dbComAstFieldsProp,
            Map<Long, Map<String, Boolean>> comAstFieldsProp) {
        Set<Long> currComAssistIds = dbComAstFieldsProp.keySet();
        Set<Long> dbComAssistIds = comAstFieldsProp.keySet();

        // 公共维度个数不一致，新增或删除了公共维度
        List<Long> currAssReduce = currComAssistIds.stream()
                .filter(item -> !dbComAssistIds.contains(item))
                .collect(Collectors.toList());
        List<Long> dbAssReduce = dbComAssistIds.stream()
                .filter(item -> !currComAssistIds.contains(item))
                .collect(Collectors.toList());

        if (!currAssReduce.isEmpty() || !dbAssReduce.isEmpty()) {
            return true;
        }
        for (Map.Entry<Long, Map<String, Boolean>> dbEntryInfo : dbComAstFieldsProp.entrySet()) {
            Map<String, Boolean> dbFlexFields = dbEntryInfo.getValue();
            // 比较两个字段的值是否一致
            Map<String, Boolean> currFlexFields = comAstFieldsProp.get(dbEntryInfo.getKey());
            if (!CollectionUtils.isEmpty(currFlexFields)) {
                Object dbIsBalance = dbFlexFields.get(AccountBook.BOOK_COMASST_ISBALANCE);
                Object dbIsRequire = dbFlexFields.get(AccountBook.BOOK_COMASST_ISREQUIRE);
                Object dbIsReciprocal = dbFlexFields.get(AccountBook.BOOK_COMASST_ISRECIPROCAL);

                Object isBalance = currFlexFields.get(AccountBook.BOOK_COMASST_ISBALANCE);
                Object isRequire = currFlexFields.get(AccountBook.BOOK_COMASST_ISREQUIRE);
                Object isReciprocal = currFlexFields.get(AccountBook.BOOK_COMASST_ISRECIPROCAL);
                // The three flags are compared one by one. Turning on, say, the required flag of
                // dimension 10 counts as a change.
                if (!(dbIsBalance == isBalance && dbIsRequire == isRequire && dbIsReciprocal == isReciprocal)) {
                    return true;
                }
            } else {
                // Kept for an id missing from the incoming side; the id-set check above already
                // returns true in that case.
                return true;
            }
        }
        return false;
    }


    /**
     * Builds dimension id to {balance, required, reciprocal} flags. Every entry must have a
     * dimension set, and a second entry with the same id replaces the first.
     */
    protected Map<Long, Map<String, Boolean>> getComAstFieldsProp(DynamicObjectCollection comAstEntryCollection) {
        Map<Long, Map<String, Boolean>> entryInfoMap = new HashMap<>(8);
        for (DynamicObject commAssistEntry : comAstEntryCollection) {
            Long currComAssistId = commAssistEntry.getDynamicObject(AccountBook.COMMON_ASSIST).getLong("id");
            Map<String, Boolean> itemMap = new HashMap<>(8);
            boolean isBalance = commAssistEntry.getBoolean(AccountBook.BOOK_COMASST_ISBALANCE);
            itemMap.put(AccountBook.BOOK_COMASST_ISBALANCE, isBalance);
            boolean isRequire = commAssistEntry.getBoolean(AccountBook.BOOK_COMASST_ISREQUIRE);
            itemMap.put(AccountBook.BOOK_COMASST_ISREQUIRE, isRequire);
            boolean isReciprocal = commAssistEntry.getBoolean(AccountBook.BOOK_COMASST_ISRECIPROCAL);
            itemMap.put(AccountBook.BOOK_COMASST_ISRECIPROCAL, isReciprocal);
            entryInfoMap.put(currComAssistId, itemMap);
        }
        return entryInfoMap;
    }


    /**
     * Every entry must be marked as required. The first unmarked row returns the message.
     */
    protected Optional<String> checkComAssistMustInput(DynamicObjectCollection commAssistEntryDyCollection) {
        // 遍历公共维度集合
        for (DynamicObject commAssistEntryDy : commAssistEntryDyCollection) {
            // 如果公共维度没有设置为必录的维度，就返回错误信息
            if (!commAssistEntryDy.getBoolean(AccountBook.BOOK_COMASST_ISREQUIRE)) {
                return Optional.of(ResManager.loadKDString("公共维度必须设置为必录。", "BookCommonAssistEntryValidator_13", GLApp.instance.oppluginModule()));
            }
        }
        return Optional.empty();
    }
}
