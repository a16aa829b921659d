/*
 * Checks imported cash-flow initialization rows before they are saved, and prepares them for the
 * save operation that owns this validator. validate() runs three passes in a fixed order. The
 * first checks each row's book and normalizes its currency fields. The second, initCache, builds a
 * duplicate-detection key per row, fills the save operation's shared filter sets and loads the
 * referenced cash-flow items. The last, checkData, applies the item, common-dimension and
 * assist-dimension rules using those caches. The order cannot change: the key includes the
 * original currency that the first pass may reset to 0, and checkData reads cashFlowItemCache and
 * flexfieldMap. Problems are only reported as messages; no row is removed here.
 */
package kd.fi.gl.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.balcal.InitCashFlowKey;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.constant.InitCashFlow;
import kd.fi.gl.enums.CashFlowOriginalCurrencyEnableState;
import kd.fi.gl.interfaces.service.cf.ICashFlowOriginalCurrencyService;
import kd.fi.gl.util.GLApp;

public class InitCashFlowSaveValidator extends AbstractValidator {

    /**
     * Assist dimension types keyed by flexfield, filled by getAsstactTypes. The detail check reads
     * it to decide which form to query for a dimension value.
     */
    private Map<String, DynamicObject> flexfieldMap = new HashMap<>(16);
    /**
     * Decides, for an org, book type and cash-flow init period, whether original currency is
     * enabled; any state other than DISABLED counts as enabled.
     */
    private ICashFlowOriginalCurrencyService cashFlowOriginalCurrencyService = (ICashFlowOriginalCurrencyService) GLServiceFactory.getService(ICashFlowOriginalCurrencyService.class);

    /**
     * Owning save operation. initCache writes its org, book type, item, assgrp, currency and
     * common-dimension sets and its existedKeyMap, so those are only filled after this validator
     * has run.
     */
    private final InitCashflowSaveOp superSaveOp;

    public InitCashFlowSaveValidator(InitCashflowSaveOp superSaveOp) {
        this.superSaveOp = superSaveOp;
    }

    @Override
    public void validate() {
        // Runs first because it sets oricurrency, yearamountfor and currency, which initCache then
        // reads into the key and the currency set.
        checkBookAndFillBaseCurrency();
        Map<InitCashFlowKey, Long> filteredEntity = initCache(dataEntities);
        checkData(filteredEntity);
    }

    private void checkData(Map<InitCashFlowKey, Long> filteredEntity) {
        // Holds one surviving row id per distinct key; rows whose id is missing here lost a key
        // collision.
        Collection<Long> cfIds = filteredEntity.values();
        getAsstactTypes();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject initCashFlow = dataEntity.getDataEntity();
            long cfId = initCashFlow.getLong("id");
            // The toMap merge keeps the later row, so two rows with ids 10 and 11 sharing a key
            // leave only 11 in cfIds, and row 10 gets the duplicate message.
            if (!cfIds.contains(cfId)) {
                addMessage(dataEntity, ResManager.loadKDString("导入的数据中存在重复数据。", "InitCashFlowSaveValidator_0", "fi-gl-opplugin"), ErrorLevel.Error);
            } else {
                AccountBookInfo book = AccSysUtil.getBookFromAccSys(
                        initCashFlow.getLong(GLField.id_("org")), initCashFlow.getLong(GLField.id_("booktype")));
                if (book == null) {
                    // 账簿缺失已在账簿校验中提示
                    continue;
                }
                if (book.getCashinitPeriodId() == 0) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("账簿未启用现金流量，请先在会计账簿上录入现金流量启用期间，再进行初始化数据录入。",
                            "InitCashFlowSaveValidator_12", "fi-gl-opplugin"));
                } else {
                    // The cache is keyed by the item's primary key, so the row's cfitem id finds
                    // the loaded item.
                    DynamicObject cfItem = cashFlowItemCache.get(initCashFlow.get(InitCashFlow.id_("cfitem")));
                    if (cfItem == null) {
                        // 现金流量项目缺失已在账簿校验中提示
                        continue;
                    }
                    if (!cfItem.getBoolean("isleaf")) {
                        addMessage(dataEntity, ResManager.loadKDString("仅支持导入明细现金流量项目。", "InitCashFlowSaveValidator_8", "fi-gl-opplugin"), ErrorLevel.Error);
                    } else if (cfItem.getBoolean("isprefit")) {
                        addMessage(dataEntity, ResManager.loadKDString("不允许导入“净利润项目”的“初始化”数据。", "InitCashFlowSaveValidator_15", "fi-gl-opplugin"), ErrorLevel.Error);
                    } else {
                        book.getAccountTableId();
                        List<CommonAssist> commonAssists = ComAssistTable.getCommonAssists(book.getOrgId(), book.getBookTypeId());
                        // Counts required common dimensions that the row leaves empty; peek adds
                        // one message per missing dimension name, and the array length decides
                        // whether the later checks run at all.
                        Object[] commonAssistCheckSize = commonAssists.stream().filter(commonAssist -> commonAssist.isRequired).filter(comAssist -> {
                            return initCashFlow.getDynamicObject(comAssist.key) == null;
                        }).map(commonAssist -> commonAssist.getLocaleName().getLocaleValue()).peek(comAssistName -> {
                            addMessage(dataEntity, String.format(
                                    ResManager.loadKDString("公共维度“%s”为必录项。", "InitCashFlowSaveValidator_10", GLApp.instance.oppluginModule()),
                                    comAssistName));
                        }).toArray();
                        if (commonAssistCheckSize.length <= 0) {
                            // Runs only when no required dimension is missing. It reports filled
                            // dimensions whose value object has an isleaf property that is false;
                            // values without that property are not checked.
                            commonAssistCheckSize = commonAssists.stream().filter(commonAssist -> initCashFlow.getDynamicObject(commonAssist.key)!=null
                                    && initCashFlow.getDynamicObject(commonAssist.key).containsProperty("isleaf"))
                                    .filter(comAssist -> {
                                        return !initCashFlow
                                                .getDynamicObject(comAssist.key)
                                                .getBoolean("isleaf");
                                    }).map(commonAssist -> commonAssist.getLocaleName().getLocaleValue()).peek(comAssistName -> {
                                        addMessage(dataEntity, String.format(
                                                ResManager.loadKDString("公共维度“%s”为非明细项。", "InitCashFlowSaveValidator_11", GLApp.instance.oppluginModule()),
                                                comAssistName));
                                    }).toArray();
                            if (commonAssistCheckSize.length <= 0) {
                                // Items with direction "b" are rejected unless their type is "3".
                                // Only rows that pass this reach the assist-dimension check.
                                if (!"3".equals(cfItem.getString("type")) && "b".equals(cfItem.getString("direction"))) {
                                    addMessage(dataEntity, ResManager.loadKDString("现金流向为流入流出的现金流量项目不支持录入初始化数据。", "InitCashFlowItemFormRpt_12", "fi-gl-formplugin"));
                                } else {
                                    validate(dataEntity, cfItem);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks, in order, that org, book type and item are present, that the book exists and is a
     * business-unit book, that its cash init period is not period 1, and that cash-flow
     * initialization has not ended. Each row gets at most one of these messages, and only rows
     * that pass them have their currency fields set.
     */
    private void checkBookAndFillBaseCurrency() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject cashFlow = dataEntity.getDataEntity();
            if (cashFlow.get("org") == null) {
                addMessage(dataEntity, ResManager.loadKDString("无法获得对应核算组织。", "InitCashFlowSaveValidator_1", "fi-gl-opplugin"), ErrorLevel.Error);
            } else if (cashFlow.get("booktype") == null) {
                addMessage(dataEntity, ResManager.loadKDString("无法获取对应账簿类型。", "InitCashFlowSaveValidator_2", "fi-gl-opplugin"), ErrorLevel.Error);
            } else if (cashFlow.get("cfitem") == null) {
                addMessage(dataEntity, ResManager.loadKDString("无法获取对应现金流量项目。", "InitCashFlowSaveValidator_3", "fi-gl-opplugin"), ErrorLevel.Error);
            } else {
                long orgId = cashFlow.getLong(InitCashFlow.id_("org"));
                long bookTypeId = cashFlow.getLong(InitCashFlow.id_("booktype"));
                AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
                if (book == null) {
                    addMessage(dataEntity, ResManager.loadKDString("该组织对应账簿尚未建立。", "InitCashFlowSaveValidator_4", "fi-gl-opplugin"), ErrorLevel.Error);
                } else if (!book.isIsbizunit()) {
                    addMessage(dataEntity, ResManager.loadKDString("无法导入虚体账簿。", "InitCashFlowSaveValidator_5", "fi-gl-opplugin"), ErrorLevel.Error);
                } else {
                    long cashInitPeriod = book.getCashinitPeriodId();
                    if (isBeginPeriod(cashInitPeriod)) {
                        addMessage(dataEntity, ResManager.loadKDString("当前期间为1期，无法导入初始化余额。", "InitCashFlowSaveValidator_6", "fi-gl-opplugin"), ErrorLevel.Error);
                    } else if (book.isIsendinitcashflow()) {
                        addMessage(dataEntity, ResManager.loadKDString("已结束初始化，无法新增初始余额。", "InitCashFlowSaveValidator_7", "fi-gl-opplugin"), ErrorLevel.Error);
                    } else {
                        // The state is determined for the book's cash-flow init period, not for
                        // any period on the row.
                        boolean enableOriCurrency = cashFlowOriginalCurrencyService.determineEnableState(orgId, bookTypeId, cashInitPeriod) != CashFlowOriginalCurrencyEnableState.DISABLED;
                        if (!enableOriCurrency) {
                            // With original currency disabled, every row is keyed with original
                            // currency 0 and a zero yearamountfor, whatever was imported.
                            cashFlow.set(InitCashFlow.id_("oricurrency"), 0L);
                            cashFlow.set("yearamountfor", BigDecimal.ZERO);
                        } else {
                            if (cashFlow.getLong(InitCashFlow.id_("oricurrency")) == 0) {
                                addMessage(dataEntity, ResManager.loadKDString("请填写“币种”。", "InitCashFlowSaveValidator_16", "fi-gl-opplugin"), ErrorLevel.Error);
                                // Skips the base-currency assignment below, so this row's currency
                                // field is left as imported.
                                continue;
                            }
                            // When the original currency equals the book's base currency,
                            // yearamountfor copies yearamount; for example, yearamount 500 gives
                            // yearamountfor 500.
                            if (cashFlow.getLong(InitCashFlow.id_("oricurrency")) == book.getBaseCurrencyId()) {
                                cashFlow.set("yearamountfor", cashFlow.getBigDecimal("yearamount"));
                            }
                        }
                        // Currency is always overwritten with the book's base currency for rows
                        // that reach here.
                        cashFlow.set(InitCashFlow.id_("currency"), book.getBaseCurrencyId());
                    }

                }

            }

        }
    }

    /**
     * For each assist dimension on the item, looks up that dimension's required and detail flags
     * from getMustInput_Maincf. It then checks the row's assgrp JSON value: first that the
     * flexfield is present, then that the referenced record is a leaf.
     */
    private boolean validate(ExtendedDataEntity dataEntity, DynamicObject cfItem) {
        DynamicObjectCollection assistentry = cfItem.getDynamicObjectCollection("assistentry");
        long maincfId = cfItem.getLong("id");
        Map<String, Tuple2<Boolean, Boolean>> mustInputAssgrpMap = getMustInput_Maincf(maincfId);
        if (!CollectionUtils.isEmpty(mustInputAssgrpMap)) {
            for (DynamicObject assgrpObj : assistentry) {
                String flexfield = ((DynamicObject) assgrpObj.get("asstypeid")).getString("flexfield");
                Tuple2<Boolean, Boolean> mustInputAssgrp = mustInputAssgrpMap.get(flexfield);
                DynamicObject assgrpValueDyn = dataEntity.getDataEntity().getDynamicObject("assgrp");
                // With no assgrp the JSON text is empty, so the contains test below fails and a
                // required dimension is reported.
                String assgrpValueJson = Objects.nonNull(assgrpValueDyn) ? assgrpValueDyn.getString("value") : "";
                // 必填校验
                if (mustInputAssgrp.t1 && (Objects.isNull(assgrpValueDyn) || !assgrpValueJson.contains(flexfield))) {
                    String name = ((DynamicObject) assgrpObj.get("asstypeid")).getString("name");
                    addMessage(dataEntity, String.format(ResManager.loadKDString("核算维度：%s为必录项。",
                            "InitCashFlowSaveValidator_9", "fi-gl-opplugin"), name), ErrorLevel.Error);
                    // A missing required dimension skips the detail check for that dimension.
                    continue;
                }
                // 明细校验
                if (mustInputAssgrp.t2 && !Objects.isNull(assgrpValueDyn) && assgrpValueJson.contains(flexfield)) {
                    // The value stored under the flexfield is used as the record id or org id in
                    // the isleaf query.
                    JSONObject valueJson = JSONObject.parseObject(assgrpValueJson);
                    Object assgrpValue = valueJson.get(flexfield);
                    DynamicObject asstactType = flexfieldMap.get(flexfield);
                    // Types left out by the getAsstactTypes query are not in the map, so their
                    // detail check is skipped.
                    if (asstactType == null) {
                        continue;
                    }
                    String formId = "";
                    // Value type "1" takes the form from the type's value source; value type "2"
                    // uses the assistant-data detail form. Any other value type leaves formId
                    // empty and skips the check.
                    if ("1".equals(asstactType.getString("valuetype"))) {
                        formId = asstactType.getString("valuesource.id");
                    } else if ("2".equals(asstactType.getString("valuetype"))) {
                        formId = "bos_assistantdata_detail";
                    }
                    if (StringUtils.isNotEmpty(formId)) {
                        MainEntityType mainType = EntityMetadataCache.getDataEntityType(formId);
                        DynamicObject dynamicObject = null;
                        // Organization forms read isleaf from the org structure, matched on the
                        // org field, rather than from the form itself.
                        if (formId.equals("bos_org") || formId.equals("bos_adminorg")) {
                            // 组织类维度按org字段从组织结构中取是否明细
                            dynamicObject = QueryServiceHelper.queryOne("bos_org_structure", "isleaf", new QFilter[]{new QFilter("org", "=", assgrpValue)});
                        } else {
                            // Other forms are queried only if they have both parent and isleaf
                            // fields and isleaf has a non-empty alias; bd_admindivision is always
                            // excluded. Otherwise dynamicObject stays null.
                            if (!formId.equals("bd_admindivision") && mainType.getFields().containsKey("parent") && mainType.getFields().containsKey("isleaf") && StringUtils
                                    .isNotEmpty(((IDataEntityProperty) mainType.getFields().get("isleaf")).getAlias())) {
                                dynamicObject = QueryServiceHelper.queryOne(formId, "isleaf", new QFilter[]{new QFilter("id", "=", assgrpValue)});
                            }
                        }
                        // No record found, or a form that was not queried, produces no message;
                        // only a record with isleaf false is reported.
                        if (dynamicObject != null && !dynamicObject.getBoolean("isleaf")) {
                            String name = ((DynamicObject) assgrpObj.get("asstypeid")).getString("name");
                            addMessage(dataEntity, String.format(ResManager.loadKDString("核算维度：%s非明细项。",
                                    "InitCashFlowSaveValidator_13", "fi-gl-opplugin"), name), ErrorLevel.Error);
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 取主现金流量项目下的核算维度信息
     */
    private Map<String, Tuple2<Boolean, Boolean>> getMustInput_Maincf(long maincfId) {
        // maincfId always comes from an item already in cashFlowItemCache, so the lookup finds the
        // loaded entity with its assist entries.
        DynamicObject maincf = cashFlowItemCache.get(maincfId);
        DynamicObjectCollection assistenty = maincf.getDynamicObjectCollection("assistentry");
        Map<String, Tuple2<Boolean, Boolean>> assMap = new HashMap<>();
        for (DynamicObject obj : assistenty) {
            String flexField = obj.getString("asstypeid.flexfield");
            // t1 is the required flag and t2 the detail flag; a later entry with the same
            // flexfield overwrites an earlier one.
            assMap.put(flexField, new Tuple2<>(obj.getBoolean("isrequire"), obj.getBoolean("isdetail")));
        }
        return assMap;
    }

    /**
     * Caches the period-1 answer per period id for the validator's lifetime, so books sharing an
     * init period cause a single query.
     */
    private final Map<Long, Boolean> beginPeriodMap = new HashMap<>();

    private boolean isBeginPeriod(long curPeriodId) {
        return beginPeriodMap.computeIfAbsent(curPeriodId, k -> {
            try (DataSet rows = QueryServiceHelper.queryDataSet(getClass().getName() + ".period", "bd_period", "periodnumber",
                    new QFilter[]{new QFilter("id", "in", k)}, null)) {
                // A period id with no bd_period row, such as 0, counts as not period 1.
                if (rows.hasNext()) {
                    Row next = rows.next();
                    return next.getInteger("periodnumber") == 1;
                }
            }
            return false;
        });
    }

    /**
     * Item entities keyed by primary key, holding only the fields listed in the load call in
     * initCache.
     */
    private Map<Object, DynamicObject> cashFlowItemCache;

    private Map<InitCashFlowKey, Long> initCache(ExtendedDataEntity[] dataEntities) {
        // Resets the assgrp set on every call, sized to the batch.
        superSaveOp.assgrps = new HashSet<>(dataEntities.length);
        Set<Long> cfItemIDs = new HashSet<>(dataEntities.length);
        // Each row's key combines org, book type, item master id, assgrp, original currency and
        // the common-dimension values in table order. The peek side effects feed the save
        // operation's filter sets row by row.
        Map<InitCashFlowKey, Long> existedKeyMap = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).peek(initCashDyo -> {
            Long orgId = initCashDyo.getLong(InitCashFlow.id_("org"));
            Long bookTypeId = initCashDyo.getLong(InitCashFlow.id_("booktype"));
            superSaveOp.orgs.add(orgId);
            superSaveOp.booktypes.add(bookTypeId);
            superSaveOp.cfItemMids.add(initCashDyo.getLong("cfitem.masterid"));
            // Once 1000 assgrp ids are collected the set is replaced by null. The null test comes
            // first, so it stays null for the rest of the batch.
            if (superSaveOp.assgrps == null || superSaveOp.assgrps.size() >= 1000) {
                superSaveOp.assgrps = null;
            } else {
                superSaveOp.assgrps.add(initCashDyo.getLong(InitCashFlow.id_("assgrp")));
            }
            superSaveOp.currencys.add(initCashDyo.getLong(InitCashFlow.id_("currency")));
            cfItemIDs.add(initCashDyo.getLong(InitCashFlow.id_("cfitem")));
            // For every common dimension configured for the row's org and book type, the row's
            // value is added to that dimension key's set in comAssistMap.
            ComAssistTable.get(orgId, bookTypeId).ifPresent(commonAssistTable -> {
                commonAssistTable.getCommonAssists().forEach(commonAssist -> {
                    Set<Long> values = superSaveOp.comAssistMap.get(commonAssist.key);
                    if (values == null) {
                        values = new HashSet<>(2);
                    }
                    values.add(initCashDyo.getLong(InitCashFlow.id_(commonAssist.key)));
                    superSaveOp.comAssistMap.put(commonAssist.key, values);
                });
            });
        }).collect(Collectors.toMap(initCashDyo -> new InitCashFlowKey(initCashDyo.getLong(InitCashFlow.id_("org")),
                        initCashDyo.getLong(InitCashFlow.id_("booktype")),
                        initCashDyo.getLong("cfitem.masterid"),                      // 现金流量项目
                        initCashDyo.getLong(InitCashFlow.id_("assgrp")),
                        initCashDyo.getLong(InitCashFlow.id_("oricurrency")),
                getComassist(initCashDyo.getLong(InitCashFlow.id_("org")), initCashDyo.getLong(InitCashFlow.id_("booktype")), initCashDyo)),
                initCashDyo -> initCashDyo.getLong("id"),
                (value1, value2) -> value2));
        // Hands the same key map to the save operation.
        superSaveOp.existedKeyMap = existedKeyMap;
        // Loads each referenced item once by id, for checkData and getMustInput_Maincf.
        cashFlowItemCache = Arrays.stream(
                        BusinessDataServiceHelper.load("gl_cashflowitem",
                                "assistentry.asstypeid.flexfield, assistentry.isrequire,assistentry.isdetail, isleaf, assistentry.asstypeid.name, assistentry.asstypeid," +
                                        "direction,type,isprefit", new QFilter("id", "in", cfItemIDs).toArray()))
                .collect(Collectors.toMap(DataEntityBase::getPkValue, dyo -> dyo));
        return existedKeyMap;
    }

    /**
     * Returns the row's common-dimension values in table order, or an empty list when the org and
     * book type have no table, so such rows are keyed only on the other fields.
     */
    private List<Long> getComassist(long org, long booktype, DynamicObject dyn) {
        List<Long> comassists = new ArrayList<>(2);
        ComAssistTable.get(org, booktype).ifPresent(commonAssistTable -> {
            commonAssistTable.getCommonAssists().forEach(commonAssist -> {
                comassists.add(dyn.getLong(InitCashFlow.id_(commonAssist.key)));
            });
        });
        return comassists;
    }

    /**
     * Loads the assist dimension types with value type "1" or "2" whose flex number is "002",
     * keyed by flexfield; a repeated flexfield overwrites the earlier entry.
     */
    private void getAsstactTypes() {
        QFilter qFilter = new QFilter("valuetype", "in", new String[]{"1", "2"});
        QFilter qFilter1 = new QFilter("flexid.number", "=", "002");
        DynamicObjectCollection asstactTypes = QueryServiceHelper.query(
                "bd_asstacttype",
                "flexfield,valuetype,valuesource.id",
                new QFilter[]{qFilter, qFilter1});
        for (DynamicObject dyn : asstactTypes) {
            flexfieldMap.put(dyn.getString("flexfield"), dyn);
        }
    }
}
