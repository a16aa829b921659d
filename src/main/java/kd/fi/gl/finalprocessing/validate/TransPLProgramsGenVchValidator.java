/*
 * Validates a profit-and-loss transfer scheme before vouchers are generated from it, returning
 * localized error messages where an empty array means the check passed. check first confirms the
 * scheme's accounts are still usable and stops there if any are not. It then rejects a period
 * designated through the operation option when that period is closed or already in the
 * opened-period set. Finally it settles on a target period and, depending on the scheme's
 * allownonpost flag, blocks on either temporary vouchers linked to this scheme or any unposted
 * voucher in the book.
 */
package kd.fi.gl.finalprocessing.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.business.service.book.OpenedPeriodService;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.VoucherRelationTypeEnum;
import kd.fi.gl.finalprocess.service.AbstractEndingProcessingService;
import kd.fi.gl.finalprocessing.util.GenVchUtil;
import kd.fi.gl.util.FinalProcessUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.ValidateUtils;

/**
 * 损益结转方案生成凭证
 */
public class TransPLProgramsGenVchValidator extends FinalProcessingGenVchValidator {

    // 允许生成非最终凭证可单据体设置
    private static final String ALLOW_NON_POST = "allownonpost";

    /**
     * Passes the organization and book type keys unchanged to the parent validator.
     */
    public TransPLProgramsGenVchValidator(String org, String bookstype) {
        super(org, bookstype);
    }

    // 获取EndingProcessService, 供FinalProcessingGenVchValidator使用
    @Override
    protected AbstractEndingProcessingService getEndingProcessService(DynamicObject dataEntity) {
        return null;
    }

    // 生成凭证时校验
    @Override
    public String[] check(DynamicObject db, AccountBookInfo accountBookInfo) {
        super.check(db, accountBookInfo);
        // Messages collect here, but the early returns and the mutually exclusive allownonpost
        // checks mean only the account stage can yield more than one message.
        List<String> list = new ArrayList<>();
        // 校验损益结转时, 指定的结转科目是否还可用
        List<String> acctAvailableInfo = checkIfAcctIsAvailable(db);
        if (!acctAvailableInfo.isEmpty()) {
            list.addAll(acctAvailableInfo);
            return list.toArray(new String[0]);
        }
        // 校验手工生成凭证指定的期间是否存在未过账凭证
        OperateOption option = getOption();
        // 可能为非法期间
        long designPeriod = Long.parseLong(option.getVariableValue("designperiod", "0"));
        if (designPeriod > 0) {
            // 已开启的期间集合
            Set<Long> openedPeriodIds = new HashSet<>(
                    OpenedPeriodService.getOpenedPeriodIds(accountBookInfo.getOrgId(), accountBookInfo.getBookTypeId()));
            boolean closePeriod = GLUtil.isClosePeriod(accountBookInfo.getOrgId(), accountBookInfo.getBookTypeId(),
                    designPeriod);
            // 指定期间已结账, 或者在已开启的期间集合中
            if (closePeriod || openedPeriodIds.contains(designPeriod)) {
                DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache(designPeriod, "bd_period", "name");
                // If the period record is not found in the cache, the generic localized word for
                // period is used in the message instead of a name.
                String periodName = Optional.ofNullable(periodDyn)
                                            .map(x -> x.getString("name"))
                                            .orElseGet(() -> ResManager.loadKDString("期间", "TransPLProgramsGenVchValidator_4",
                                                    "fi-gl-opplugin", new Object[0]));
                list.add(FinalProcessUtil.formatMessage(db, getBookFieldKey(), ResManager.loadKDString(
                        "“%1$s”已结账，请重新指定“期间”。",
                        "TransPLProgramsGenVchValidator_3", "fi-gl-opplugin",
                        new Object[]{periodName})));
                return list.toArray(new String[0]);
            }

        }
        // 指定期间, 否则是当前期间
        long designPeriodId = designPeriod > 0 ? designPeriod : specifiedPeriodId > 0 ? specifiedPeriodId : accountBookInfo.getCurPeriodId();

        // 存在暂存凭证的校验
        if (db.getBoolean(ALLOW_NON_POST)
                && GenVchUtil.existsRelationTempVoucher(VoucherRelationTypeEnum.TRANS_PL_PROGRAM, db.getLong("id"), designPeriodId)) {
            // Reached only when allownonpost is set and a temporary voucher tied to this scheme's
            // id through the TRANS_PL_PROGRAM relation exists in the chosen period.
            list.add(ResManager.loadKDString("当前方案存在“暂存”状态凭证，请提交凭证后再试。",
                    "TransPLProgramsGenVchValidator_2", "fi-gl-opplugin", new Object[0]));
        }

        // 存在未过账凭证的校验
        if (!db.getBoolean(ALLOW_NON_POST) && GenVchUtil.existsNonPostVoucher(accountBookInfo.getOrgId(), accountBookInfo.getBookTypeId(), designPeriodId)) {
            // With allownonpost off, any unposted voucher in the org and book for that period
            // blocks generation, whatever produced it; the message is filled with the scheme's org
            // name.
            list.add(String.format(ResManager.loadKDString("%s 存在未过账凭证。", "GenVchUtil_0", "fi-gl-opplugin", new Object[0]),
                    db.getString("org.name")));
        }

        return list.toArray(new String[0]);
    }

    /**
     * 校验损益结转时指定的本年利润科目和结转科目是否还可用
     * @param scheme 方案
     * @return 校验信息集合
     */
    protected List<String> checkIfAcctIsAvailable(DynamicObject scheme) {
        // Each account is paired with its localized label before being handed to ValidateUtils,
        // and the year-profit account is always checked.
        Tuple<DynamicObject, String> yearProfitAcct = Tuple.create(scheme.getDynamicObject("yearprofitacct"),
                ResManager.loadKDString("本年利润科目", "TransPLProgramsGenVchValidator_0", "fi-gl-opplugin",
                        new Object[0]));
        String transAcctLabel = ResManager.loadKDString("结转科目", "TransPLProgramsGenVchValidator_1",
                "fi-gl-opplugin", new Object[0]);

        // Transfer accounts from the transacct multi-select are added to the check only when
        // isdesacct is set.
        boolean isdesacct = scheme.getBoolean("isdesacct");
        if (isdesacct) {
            DynamicObjectCollection transAccts = scheme.getDynamicObjectCollection("transacct");
            // A null transacct collection is treated as empty, and every entry's fbasedataid is
            // paired with the same transfer-account label.
            Stream<Tuple<DynamicObject, String>> transAcctStream = (transAccts == null ? Stream.<DynamicObject>empty() : transAccts.stream())
                    .map(entry -> Tuple.create(entry.getDynamicObject("fbasedataid"), transAcctLabel));
            return ValidateUtils.validateAcctAvailable(Stream.concat(Stream.of(yearProfitAcct), transAcctStream));
        } else {
            return ValidateUtils.validateAcctAvailable(Stream.of(yearProfitAcct));
        }
    }
}
