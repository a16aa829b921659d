/*
 * Checks a batch of vouchers before their posting is reversed (反过账) and adds one error per voucher
 * that fails. validate() first collects every id and then runs three batch lookups: reversal
 * relations, filing records with status "1", and carry-over vouchers whose reconciliation balance
 * initialization is already ended. It then takes each voucher through its checks in order. The
 * first failing check adds its message and skips the rest, except that the initialization check
 * does not stop the remote import-status call. hadEndInitCarryOverVchToAcctNums builds
 * org_booktype_period_account keys from voucher entries and matches them against keys that
 * getReciInitKeys builds from gl_reci_init_state.
 */
package kd.fi.gl.voucher.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.ai.v2.fah.dto.FahExtDataImportMServiceParam;
import kd.bos.ext.fi.ai.v2.fah.service.common.FahBaseServiceResult;
import kd.bos.ext.fi.ai.v2.fah.service.enums.FahServiceResultStatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.util.GLUtil;

public class VoucherAntiPostValidator extends AbstractValidator {
    @Override
    public void initializeConfiguration()
    {
        super.initializeConfiguration();
        // The operation name is loaded from a resource key, so the text follows the current
        // locale.
        setOperationName(ResManager.loadKDString("反过账", "VoucherAntiPostValidator_0", "fi-gl-opplugin",new Object[0]));
    }


    @Override
    public void validate() {

        // 未被冲销且所在期间未结束 才可以被反过账
        Set<Long> ids = new HashSet<>(dataEntities.length);
        // Only vouchers whose sourcetype is "c" go into this set, and only this set is passed to
        // the reconciliation-initialization lookup.
        Set<Long> carryOverVchIds = new HashSet<>(dataEntities.length);
        // 结转凭证
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The cast unboxes the stored id, so a voucher with a null id throws a
            // NullPointerException here.
            long id = (long) dataEntity.getValue("id");
            ids.add(id);
            if ("c".equals(dataEntity.getValue("sourcetype"))) {
                carryOverVchIds.add(id);
            }
        }
        //被冲销的id
        QFilter sourceIdF = new QFilter("srcentity", "in", ids);
        // A voucher counts as reversed when it appears as srcentity in gl_reverserelation; one
        // query covers the whole batch.
        DynamicObjectCollection againsts = QueryServiceHelper.query("gl_reverserelation", "srcentity",
                new QFilter[] { sourceIdF });
        Set<Long> againstVouchers = new HashSet<>(againsts.size());
        for (DynamicObject against : againsts) {
            long againstVoucher = against.getLong("srcentity");
            againstVouchers.add(Long.valueOf(againstVoucher));
        }
       // 已归档的id
        QFilter fvchId = new QFilter("voucherid", "in", ids);
        QFilter fstatus = new QFilter("filingstatus ", "=", "1");
        // The id filter and the status filter are applied together, so only filed rows with status
        // "1" mark a voucher as filed.
        DynamicObjectCollection existVchs = QueryServiceHelper.query("gl_filingdata", "voucherid", new QFilter[] { fvchId, fstatus });
        Set<Long> existVchIds = new HashSet<>(existVchs.size());
        for (DynamicObject existVch : existVchs) {
            existVchIds.add(existVch.getLong("voucherid"));
        }

        // 已结束往来余额初始化的结转凭证
        Map<Long, String> hadEndInitVchAcctNumMap = this.hadEndInitCarryOverVchToAcctNums(carryOverVchIds);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject voucher = dataEntity.getDataEntity();
            // Checks run from reversed, closed period, disabled book and unposted to filed, and
            // each one that fails stops with continue.
            if (againstVouchers.contains(voucher.getLong("id"))) {
                this.addMessage(dataEntity,
                        ResManager.loadKDString("凭证已冲销，无法反过账。", "VoucherAntiPostValidator_1", "fi-gl-opplugin",new Object[0]),
                        ErrorLevel.Error);
                continue;
            }
            // The account book is read from cache once per voucher; its curperiod is the reference
            // for the closed-period test.
            DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(voucher.getLong("book_id")), "gl_accountbook");
            Long curPeriodId = Long.valueOf(book.getDynamicObject("curperiod").getLong("id"));
            Long vchPeriodId = Long.valueOf(voucher.getDynamicObject("period").getLong("id"));
            List<Long> opPeriod = GLUtil.getOpenPeriod(voucher.getLong("org.id"), voucher.getLong("booktype.id"));
            // Period ids are compared as numbers. With voucher period 5, current period 7 and open
            // periods [5], the voucher passes; if 5 were missing from the open list it would fail.
            if (vchPeriodId < curPeriodId && !opPeriod.contains(vchPeriodId)) {
                this.addMessage(dataEntity,
                        ResManager.loadKDString("凭证所属期间已结账，请先反结账后再操作凭证。", "VoucherAntiPostValidator_2", "fi-gl-opplugin",new Object[0]),
                        ErrorLevel.Error);
                continue;
            }

            String enable = book.getString("enable");
            // An enable value of "0" marks a disabled book.
            if ("0".equals(enable)) {
                this.addMessage(dataEntity, ResManager.loadKDString("无法操作已禁用账簿的凭证。", "VoucherAntiPostValidator_3", "fi-gl-opplugin",new Object[0]), ErrorLevel.Error);
                continue;
            }
            if (!voucher.getBoolean("ispost")) {
                this.addMessage(dataEntity, ResManager.loadKDString("已过账凭证才允许反过账。", "VoucherAntiPostValidator_4", "fi-gl-opplugin",new Object[0]), ErrorLevel.Error);
                continue;
            }

            long id = voucher.getLong("id");
            if (existVchIds.contains(id)) {
                this.addMessage(dataEntity, ResManager.loadKDString("已经归档的凭证不允许反过账。", "VoucherAntiPostValidator_5", "fi-gl-opplugin",new Object[0]), ErrorLevel.Error);
                continue;
            }

            // There is no continue here, so a voucher flagged here still gets the remote
            // import-status check and can receive a second error.
            if (hadEndInitVchAcctNumMap.containsKey(id)) {
                this.addMessage(dataEntity, String.format(
                        ResManager.loadKDString("请先反结束组织：%1$s，账簿：%2$s，科目：%3$s的往来余额初始化，再反过账凭证。", "VoucherAntiPostValidator_6", "fi-gl-opplugin",new Object[0]),
                        voucher.getString("org.number"), voucher.getString("booktype.name"),
                        hadEndInitVchAcctNumMap.get(id)),
                        ErrorLevel.Error);
            }

            checkSyncqFahDataImportStatus(dataEntity);

        }
    }
    /**
     * 查询凭证在财务云中的数据引入状态，失败时不允许反过账（来源类型为4的凭证不检查）。
     */
    private void checkSyncqFahDataImportStatus(ExtendedDataEntity dataEntity){
        DynamicObject voucher = dataEntity.getDataEntity();
        // Vouchers with sourcetype "4" skip the remote check entirely.
        if ("4".equals(voucher.getString("sourcetype"))) {
            return;
        }
        long id = voucher.getLong("id");
        List<Long> srcDataIds = new ArrayList<>(1);
        srcDataIds.add(id);
        FahExtDataImportMServiceParam param = new FahExtDataImportMServiceParam("0", "gl_voucher", "D", false, srcDataIds);
        // This is one remote service call per voucher that reached this point, carrying a
        // single-element id list for gl_voucher.
        FahBaseServiceResult result = (FahBaseServiceResult) DispatchServiceHelper.invokeBizService("fi", "ai",
                "IFahExtDataImportSyncService", "queryExtDataImportStatus", new Object[] { param });
        // A null result, or any status other than Failed, adds no message; on Failed, the
        // service's own message fills the %1$s placeholder.
        if (result != null && FahServiceResultStatusEnum.Failed.equals(result.resultStatus)) {
            this.addMessage(dataEntity, String.format(
                    ResManager.loadKDString("反过账失败,%1$s。", "VoucherAntiPostValidator_7", "fi-gl-opplugin", new Object[0]),
                    result.getMsg()),
                    ErrorLevel.Error);
        }
    }



    /**
     * @return key：凭证ID，value：科目编码
     */
    protected Map<Long, String> hadEndInitCarryOverVchToAcctNums(Set<Long> carryOverVchIds) {
        Map<Long, String> hadEndInitVchAcctNumMap = new HashMap<>(8);
        // An empty input returns an empty map without running any query.
        if (!carryOverVchIds.isEmpty()) {
            // The aliases (period, masterid, number) must match the column names that the row loop
            // reads.
            String vchEntrySelector = "id,org,booktype,period.id period,entries.account.masterid masterid,entries.account.number number";
            QFilter vchIdsFilter = new QFilter("id", "in", carryOverVchIds);
            // Only entries whose account has accheck "1" are returned, so a carry-over voucher
            // without such entries never shows up in the result.
            QFilter accheckFilter = new QFilter("entries.account.accheck", "=", "1");

            // Try-with-resources closes the DataSet even when key matching throws.
            try (DataSet carryOverVchDt = VoucherQueryUtils.queryDataSet(vchEntrySelector, new QFilter[] { vchIdsFilter, accheckFilter }, null, -1)) {
                Set<Long> orgIds = new HashSet<>(8);
                Set<Long> bookTypeIds = new HashSet<>(8);
                Set<Long> accheckAccountMIds = new HashSet<>(8);

                Map<String, HashMap<Long, String>> carryOverVchAcctNumMap = new HashMap<>(8);
                for (Row row : carryOverVchDt) {
                    Long orgId = row.getLong("org");
                    Long bookTypeId = row.getLong("booktype");
                    Long periodId = row.getLong("period");
                    Long accountMId = row.getLong("masterid");
                    Long vchId = row.getLong("id");
                    String accountNumber = row.getString("number");

                    orgIds.add(orgId);
                    bookTypeIds.add(bookTypeId);
                    accheckAccountMIds.add(accountMId);
                    // For example, org 10, booktype 2, period 305 and account master 88 give the
                    // key "10_2_305_88".
                    String vchKey = orgId + "_" + bookTypeId + "_" + periodId + "_" + accountMId;
                    // Several vouchers can share one key. A voucher with several qualifying
                    // accounts appears under several keys, and the last matching key putAll
                    // processes decides which account number it keeps.
                    carryOverVchAcctNumMap.computeIfAbsent(vchKey, k -> new HashMap<>(8)).put(vchId, accountNumber);
                }
                Set<String> reciInitKeys = this.getReciInitKeys(orgIds, bookTypeIds, accheckAccountMIds);
                for (Map.Entry<String, HashMap<Long, String>> entry : carryOverVchAcctNumMap.entrySet()) {
                    String entryKey = entry.getKey();
                    Map<Long, String> vchIdToAccountNumMap = entry.getValue();
                    // A match needs the initialization's endinitperiod to equal the voucher's
                    // period, because that value sits in the period slot of both keys.
                    if (reciInitKeys.contains(entryKey)) {
                        hadEndInitVchAcctNumMap.putAll(vchIdToAccountNumMap);
                    }
                }
            }
        }

        return hadEndInitVchAcctNumMap;
    }

    /**
     * The IN filters combine the sets independently, so rows can come back for org, booktype and
     * account combinations that no voucher has. Exact matching happens later, through the keys.
     */
    protected Set<String> getReciInitKeys(Set<Long> orgIds, Set<Long> bookTypeIds, Set<Long> accheckAccountMIds) {
        List<QFilter> reciInitFilters = new ArrayList<>();
        reciInitFilters.add(new QFilter("org", "in", orgIds));
        reciInitFilters.add(new QFilter("booktype", "in", bookTypeIds));
        reciInitFilters.add(new QFilter("account.masterid", "in", accheckAccountMIds));
        reciInitFilters.add(new QFilter("isendinit", "=", "1"));

        Set<String> reciInitKeys = new HashSet<>(8);
        try (DataSet reciInitDt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_reci_init_state","org,booktype,account.masterid masterid,endinitperiod", reciInitFilters.toArray(new QFilter[0]), null, -1)) {
            for (Row row : reciInitDt) {
                // The key layout matches the one built for voucher rows, with endinitperiod in the
                // period position.
                String reciInitKey = row.getLong("org") + "_" + row.getLong("booktype") + "_" + row.getLong("endinitperiod") + "_" + row.getLong("masterid");
                reciInitKeys.add(reciInitKey);
            }
        }
        return reciInitKeys;
    }

}
