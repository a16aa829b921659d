/*
 * Validates an automatic transfer scheme before save, adding errors for each data entity. It
 * checks, in order, the account book, the voucher type, the entry count, required currencies and
 * transfer ratios. It then checks leaf-in handling against by-ratio transfer-out types and, for
 * transfer type "2", the mix of account types queried from bd_accountview. Finally it checks that
 * common dimensions are leaf values and whether the next-period auto-reversal setting changed
 * while vouchers exist from the current period on. Most failures skip the remaining checks of the
 * failing entity, and later entities are still checked.
 */
package kd.fi.gl.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.MultiLangPunc;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.autotrans.AutoTransType;
import kd.fi.gl.finalprocess.constant.AutoTransConstant;
import kd.fi.gl.util.FinalProcessUtil;
import kd.fi.gl.util.TipsUtils;
import kd.fi.gl.util.ValidateUtils;

/**
 * 自动结转保存校验器
 *
 */
public class AutoTransSaveValidator extends AbstractValidator {

    /**
     * A boxed zero, compared with equals against the voucher type id, which is read as a Long.
     */
    private final static Long ZERO_L = 0L;

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        setEntityKey("gl_autotrans");
    }

    @Override
    protected void addMessage(ExtendedDataEntity dataEntity, String title, String content,
                              ErrorLevel errorLevel) {
        // Every message from this overload uses code Error001 and passes its content, together
        // with MultiLangPunc.fullStop(), to TipsUtils.safeSuffix before adding it to the validate
        // result.
        ValidationErrorInfo operateInfo =
                new ValidationErrorInfo("", dataEntity, "Error001", title,
                        TipsUtils.safeSuffix(content, MultiLangPunc.fullStop()), errorLevel);
        this.getValidateResult().addErrorInfo(operateInfo);
    }

    public void validate() {
        dataLoop:
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Org is read as an object and bookstype as its raw id. Both feed AccSysUtil to find
            // the book, and a missing book ends validation of that scheme.
            long orgid = ((DynamicObject) dataEntity.getValue("org")).getLong("id");
            Long bookstype = (Long) dataEntity.getValue("bookstype_id");
            AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgid, bookstype);
            Long vouchertypeid = (Long) dataEntity.getValue("vouchertypeid_Id");
            if (book == null) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("核算组织不允许为空。", "AutoTransSaveValidator_0", "fi-gl-opplugin",
                                new Object[0]));
                continue;
            }
            // A zero id marks an unset voucher type.
            if (vouchertypeid.equals(ZERO_L)) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("凭证类型不允许为空。", "AutoTransSaveValidator_1",
                                "fi-gl-opplugin", new Object[0]));
                continue;
            }
            DynamicObjectCollection entryCol =
                    (DynamicObjectCollection) dataEntity.getValue("autotransentry");
            if (entryCol.isEmpty()) {
                addErrorMessage(dataEntity, ResManager
                        .loadKDString("分录不允许为空。", "AutoTransSaveValidator_2", "fi-gl-opplugin",
                                new Object[0]));
                continue;
            }
            // Reached only when there is at least one entry, so this rejects a scheme with exactly
            // one entry.
            if (entryCol.size() < 2) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("分录至少需要两条。", "AutoTransSaveValidator_3",
                                "fi-gl-opplugin", new Object[0]));
                continue;
            }
            // Only rows whose datasourcetype AutoTransType.mustInputCurrency accepts are checked.
            // Each message ValidateUtils returns is prefixed with the row seq and does not stop
            // the loop.
            entryCol.stream()
                    .filter(row -> AutoTransType.mustInputCurrency(row.getString("datasourcetype")))
                    .forEach(row -> ValidateUtils
                            .checkLegalCurrency(
                                    row.getDynamicObject(AutoTransConstant.Entry_Key_Account.key),
                                    row.getLong(AutoTransConstant.Entry_Currency.key + ".id"),
                                    orgid,
                                    bookstype)
                            .ifPresent(x -> this.addErrorMessage(dataEntity,
                                    String.format(ResManager.loadKDString("第%1$s行分录，%2$s",
                                            "AutoTransSaveValidator_10", "fi-gl-opplugin", new Object[0]),
                                            row.getString("seq"), x))));
            // 转入非明细科目的处理方式
            String leafInType = dataEntity.getDataEntity().getString("leafintype");
            // 是否存在按比例转出的分录
            boolean existsTransOutByExp = false;
            String transType = dataEntity.getDataEntity().getString("transfertype");
            List<Long> accountIds = new ArrayList<>(entryCol.size());
            for (DynamicObject entry : entryCol) {
                int percenttype = entry.getInt("percenttype");
                // Percent type 0 requires a percent value; a null or empty string stops
                // validation of that scheme.
                if (percenttype == 0 && (null == entry.get("percent") || "".equals(entry.get("percent")))) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("转账比例不能为空。", "AutoTransSaveValidator_4",
                            "fi-gl-opplugin", new Object[0]));
                    continue dataLoop;
                }
                String percent = entry.getString("percent");
                // Blank values and exactly "0%" skip the range checks. Without a percent sign the
                // whole string is parsed, so "150" is above 100 and rejected. With one, the text
                // before the first '%' is parsed: "120%" gives 120 and is rejected, while "-5%"
                // gives -5 and fails the negative check.
                if (!percent.trim().isEmpty() && !percent.equals("0%")) {
                    BigDecimal hundred = new BigDecimal("100");
                    if (percent.indexOf('%') == -1) {
                        if (hundred.compareTo(new BigDecimal(percent)) < 0) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("转账比例不能超过100%，请重新输入。",
                                    "AutoTransSaveValidator_12", "fi-gl-opplugin", new Object[0]));
                            continue dataLoop;
                        }
                        if (BigDecimal.ZERO.compareTo(new BigDecimal(percent)) > 0) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("比例不能为负数。",
                                    "AutoTransSaveValidator_13", "fi-gl-opplugin", new Object[0]));
                            continue dataLoop;
                        }
                    } else {
                        String[] percetStr = percent.split("%");
                        // A value of only "%" splits into an empty array, so no number is parsed
                        // and no range check runs.
                        if (percetStr.length > 0) {
                            if (hundred.compareTo(new BigDecimal(percetStr[0])) < 0) {
                                addErrorMessage(dataEntity,
                                        ResManager.loadKDString("转账比例不能超过100%，请重新输入。",
                                                "AutoTransSaveValidator_12", "fi-gl-opplugin",
                                                new Object[0]));
                                continue dataLoop;
                            }
                            if (BigDecimal.ZERO.compareTo(new BigDecimal(percetStr[0])) > 0) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("比例不能为负数。",
                                        "AutoTransSaveValidator_13", "fi-gl-opplugin", new Object[0]));
                                continue dataLoop;
                            }
                        }
                    }
                }

                // Once any entry uses data source type 5, 8, 10 or 12, the flag stays true and
                // later entries skip the switch.
                if (!existsTransOutByExp) {
                    int type =
                            entry.getInt(AutoTransConstant.Entry_AMT_FROM.getKey());
                    switch (type) {
                        case 5:
                        case 8:
                        case 10:
                        case 12:
                            // 按比例转出的取数类型
                            existsTransOutByExp = true;
                            break;
                        default:
                          break;
                    }
                }
                // Account ids are collected from every entry for the account type query below.
                accountIds.add(entry.getLong("accountid_id"));
            }
            // Leaf-in type "1" combined with any by-ratio transfer-out entry is rejected.
            if ("1".equals(leafInType) && existsTransOutByExp) {
                //转入非明细科目处理方式设置为按编码对应结转时，转出分录仅允许设置为按比例转出余额/发生额。
                addMessage(dataEntity, ResManager
                                .loadKDString("转入非明细科目处理方式设置为按编码对应结转时，转出分录仅允许设置为按比例转出余额/发生额。",
                                        "AutoTransSaveValidator_5",
                                        "fi-gl-opplugin", new Object[0]));

                continue;
            }
            if ("2".equals(transType)) {
                // Queries only the account type and ischangecurrency of the entry accounts; an id
                // repeated across entries returns a single row.
                QFilter idFilter = new QFilter("id", "in", accountIds);
                DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountview",
                        String.join(",", "ischangecurrency", "accounttype.accounttype"), idFilter.toArray());
                boolean isAllPl = Boolean.TRUE;
                boolean isAllRights = Boolean.TRUE;
                boolean existsOtherAccount = Boolean.FALSE;
                // Example: one type "4" account and one type "2" account without ischangecurrency
                // clear both all-flags and pass. Two type "4" accounts leave isAllPl true and are
                // rejected. A type "2" account with ischangecurrency counts as another account.
                for (DynamicObject account : accounts) {
                    String accountType = account.getString("accounttype.accounttype");
                    if ("4".equals(accountType)) {
                        isAllRights = Boolean.FALSE;
                        continue;
                    }
                    if ("2".equals(accountType) && !account.getBoolean("ischangecurrency")) {
                        isAllPl = Boolean.FALSE;
                        continue;
                    }
                    existsOtherAccount = Boolean.TRUE;
                }
                // Checked first, so a scheme with any other account gets this message even if one
                // of the all-flags also holds.
                if (existsOtherAccount) {
                    //转账类型为'结转损益'时，科目只能设置为'损益类'或者 '权益类'且未勾选'期末调汇类'的科目。
                    addMessage(dataEntity, ResManager.loadKDString(
                            "转账类型为“结转损益”时，科目只能设置为“损益类”或者“权益类”且未勾选“期末调汇类”的科目。",
                            "AutoTransSaveValidator_6", "fi-gl-opplugin", new Object[0]));
                    continue;
                }
                if (isAllRights) {
                    //转账类型为结转损益，科目不能只有权益类科目。
                    addMessage(dataEntity,
                            ResManager.loadKDString("转账类型为结转损益，科目不能只有权益类科目。",
                                    "AutoTransSaveValidator_7",
                                    "fi-gl-opplugin", new Object[0]));

                    continue;
                }
                if (isAllPl) {
                    //转账类型为结转损益，科目不能只有损益类科目。
                    addMessage(dataEntity,
                            ResManager.loadKDString("转账类型为结转损益，科目不能只有损益类科目。",
                                    "AutoTransSaveValidator_8",
                                    "fi-gl-opplugin", new Object[0]));

                    continue;
                }
            }
            // 检查辅助属性是否都为明细值
            boolean exists = FinalProcessUtil.isComAssistExistsNoLeaf(dataEntity);
            // Unlike most checks this one does not skip the remaining checks, so the auto-reversal
            // check below still runs.
            if (exists) {
                addErrorMessage(dataEntity, ResManager
                        .loadKDString("公共维度值必须为明细值。", "AutoTransSaveValidator_9", "fi-gl-opplugin",
                                new Object[0]));
            }

            // 当期或未来期间已有凭证时不能修改下期自动冲销配置
            checkAutoAgainstValue(dataEntity);
        }

    }

    /**
     * 校验下期自动冲销配置（autoagainsttype）是否允许修改
     */
    private void checkAutoAgainstValue(ExtendedDataEntity dataEntity) {
        // Reads the organization and book type ids and the book's current period. The database
        // lookup of the stored setting runs only when vouchers exist from that period onward,
        // because && short-circuits.
        DynamicObject autoTransDyn = dataEntity.getDataEntity();
        long orgId = (long) autoTransDyn.get("org.id");
        long bookTypeId = (long) autoTransDyn.get("bookstype.id");
        AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        if (FinalProcessUtil.isExistVchAfterCurPeriod((Long) dataEntity.getBillPkId(), accountBookInfo.getCurPeriodId())
                && isChangedAutoAgainst(autoTransDyn)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("当期或未来期间已生成凭证，不允许修改<下期自动冲销配置>。",
                    "AutoTransSaveValidator_11", "fi-gl-opplugin", new Object[0]));
        }
    }

    private boolean isChangedAutoAgainst(DynamicObject autoTransDyn) {
        // A zero id means an unsaved scheme with no stored value, so it counts as unchanged; a
        // saved id with no stored row also returns false.
        long id = autoTransDyn.getLong("id");
        if (id != 0) {
            DynamicObject oldautoTransDyn = QueryServiceHelper.queryOne("gl_autotrans",
                    "autoagainsttype", new QFilter[]{new QFilter("id", "=", id)});
            if (Objects.nonNull(oldautoTransDyn)) {
                // Compares the edited autoagainsttype string with the stored one, so any text
                // difference counts as a change.
                return !autoTransDyn.getString("autoagainsttype").equals(oldautoTransDyn.getString("autoagainsttype"));
            }
        }
        return false;
    }
}
