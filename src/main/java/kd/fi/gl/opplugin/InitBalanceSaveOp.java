/*
 * Saves initial balance records and keeps one record per combination of org, book type, account
 * table, account master id, assistant group, currency, measure unit and common assistant values.
 * The phases must run in order. beforeExecuteOperationTransaction fills existIds with stored rows
 * that share a combination with an incoming row but have another id, and beginOperationTransaction
 * deletes them. For edited rows whose combination changed, beginOperationTransaction also builds
 * marker copies of the old version, which endOperationTransaction saves. The two fields carry this
 * state between the phases of one operation.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.balcal.InitBalanceKey;
import kd.fi.gl.closeinit.BatchQueryInitInfo;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.constant.InitBalance;

public class InitBalanceSaveOp extends AbstractOperationServicePlugIn {
    /**
     * Ids of stored rows to delete because an incoming row takes over their combination; set in
     * beforeExecuteOperationTransaction and read in beginOperationTransaction.
     */
    private Set<Long> existIds;
    /**
     * Marker records flagged isdeleted for the old combinations of edited rows, saved in
     * endOperationTransaction.
     */
    private List<DynamicObject> needSaveEditObject;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new InitBalanceSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        existIds = new HashSet<>();

        List<String> commonAssistKeys = ComAssistTable.getMaxCommonAssistKeys();
        StringBuilder selField = new StringBuilder(
                "id, org, booktype, accounttable, account.masterid account, assgrp, currency, measureunit");
        commonAssistKeys.forEach(x -> selField.append(",").append(x));

        BatchQueryInitInfo info = new BatchQueryInitInfo(commonAssistKeys.size());
        Arrays.stream(dataEntities).forEach(info::add);

        // Each field is filtered by its own IN list, so the query can return rows whose full
        // combination matches no incoming row; the keyMap lookup below drops them.
        QFilter[] filters = {
                new QFilter("org", QCP.in, info.getOrgIds()),
                new QFilter("booktype", QCP.in, info.getBookType()),
                new QFilter("accounttable", QCP.in, info.getAccountTable()),
                new QFilter("account.masterid", QCP.in, info.getAccounts()),
                new QFilter("assgrp", QCP.in, info.getAssgrps()),
                new QFilter("currency", QCP.in, info.getCurrencys()),
                new QFilter("measureunit", QCP.in, info.getMeasureunits())
        };

        Map<String, Long> keyMap = info.getKeyMap();
        try (DataSet ds = QueryServiceHelper.queryDataSet("InitBalanceSaveOp#beforeExecuteOperationTransaction", "gl_initbalance",
                selField.toString(), filters, null)) {
            for (Row row : ds) {
                String key = getKey(row, commonAssistKeys.size());
                Long id = keyMap.get(key);

                // Example: incoming rows (org 1, currency A) and (org 2, currency B) also match a
                // stored row (org 1, currency B), but that row's key is not in keyMap, so it is
                // skipped. A stored row with the same key as an incoming row is collected only if
                // its id differs, so a row never deletes itself.
                if (id != null && !id.equals(row.getLong("id"))) {
                    existIds.add(row.getLong("id"));
                }
            }
        }
    }

    /**
     * Keys must have the same format as those in info.getKeyMap() for the lookup to match. The
     * account part is the master id, aliased as "account" in the select list, and the assistant
     * values are read from comassist1 to comassist{comsize}. For example, org 10, book type 20,
     * table 30, account 40, group 0, currency 1, unit 0 and assistant values 5 and 0 give
     * "10-20-30-40-0-1-0-5-0".
     */
    private String getKey(Row initBal, int comsize) {
        String key = String.join("-",
                initBal.getString("org"),
                initBal.getString("booktype"),
                initBal.getString("accounttable"),
                initBal.getString("account"),
                initBal.getString("assgrp"),
                initBal.getString("currency"),
                initBal.getString("measureunit")
        );

        StringBuilder sb = new StringBuilder(key);
        for (int i = 1; i <= comsize; i++) {
            sb.append("-").append(initBal.getLong("comassist" + i));
        }
        return sb.toString();
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 删除已存在的初始化科目
        if (existIds.size() > 0) {
            // The duplicates are removed through the regular "delete" operation of gl_initbalance.
            OperationServiceHelper.executeOperate("delete", "gl_initbalance", existIds.toArray(), OperateOption.create());
        }

        /*
         * 查找修改了组合字段的记录
         */
        DynamicObject[] entitys = e.getDataEntities();
        needSaveEditObject = new ArrayList<>(entitys.length);
        for (DynamicObject newDyn : entitys) {
            //true  是修改  false 是新增
            boolean fromDatabase = newDyn.getDataEntityState().getFromDatabase();
            if (fromDatabase) {
                Object pkValue = newDyn.getPkValue();
                DynamicObject oldDyn = null;
                try {
                    // A failed load is ignored and leaves oldDyn null, so that row gets no marker
                    // record.
                    oldDyn = BusinessDataServiceHelper.loadSingle(pkValue, newDyn.getDynamicObjectType());
                } catch (Exception loadError) {
                }

                //修改初始化科目，如果修改了组合字段，记录原有的组合，然后写下已删除的记录
                if (oldDyn != null) {
                    InitBalanceKey newBalEntity = new InitBalanceKey(newDyn);
                    InitBalanceKey oldBalEntity = new InitBalanceKey(oldDyn);
                    // InitBalanceKey compares the combination of the stored and the edited row. A
                    // change means the old combination disappears, so a marker with the old values
                    // is queued.
                    if (!newBalEntity.equals(oldBalEntity)) {
                        needSaveEditObject.add(createDeletedInitBalance(oldDyn));
                    }
                }
            }
        }
    }

    /**
     * Builds a new gl_initbalance object, not a copy of the source, holding the source's ids for
     * the combination fields and curlocal, with isdeleted set. InitBalanceDeleteOp calls it too,
     * which is why it is static and package-visible.
     */
    static DynamicObject createDeletedInitBalance(DynamicObject oldDyn) {
        DynamicObject saveOldDyn = BusinessDataServiceHelper.newDynamicObject("gl_initbalance");
        saveOldDyn.set("org", oldDyn.getLong(InitBalance.id_("org")));
        saveOldDyn.set("booktype", oldDyn.getLong(InitBalance.id_("booktype")));
        saveOldDyn.set("account", oldDyn.getLong(InitBalance.id_("account")));
        saveOldDyn.set("accounttable", oldDyn.getLong(InitBalance.id_("accounttable")));
        saveOldDyn.set("currency", oldDyn.getLong(InitBalance.id_("currency")));
        saveOldDyn.set("assgrp", oldDyn.getLong(InitBalance.id_("assgrp")));
        saveOldDyn.set("measureunit", oldDyn.getLong(InitBalance.id_("measureunit")));
        saveOldDyn.set("curlocal", oldDyn.getLong(InitBalance.id_("curlocal")));

        ComAssistTable.getMaxCommonAssistKeys().forEach(comAssistKey
                -> saveOldDyn.set(comAssistKey, oldDyn.getLong(InitBalance.id_(comAssistKey))));

        saveOldDyn.set("isdeleted", true);
        return saveOldDyn;
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        /*
         * 保存编辑前的更改记录
         */
        if (needSaveEditObject != null) {
            // needSaveEditObject is null only when beginOperationTransaction did not run; an empty
            // list still reaches save as an empty array.
            SaveServiceHelper.save(needSaveEditObject.toArray(new DynamicObject[0]));
        }
    }

}
