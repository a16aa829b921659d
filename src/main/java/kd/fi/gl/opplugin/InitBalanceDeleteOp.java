/*
 * Handles deletion of initial balance records and records each deletion as a new gl_initbalance
 * record flagged isdeleted. onPreparePropertys loads the key fields that both the validator and
 * InitBalanceSaveOp.createDeletedInitBalance read. The validator rejects the deletion once the
 * book has ended initialization. After the transaction, endOperationTransaction saves a marker
 * record for every removed row that was not already flagged.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.constant.InitBalance;

/**
 * 科目初始化数据删除。
 *
 */
public class InitBalanceDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Together with the common assistant keys, these fields must cover everything
        // createDeletedInitBalance reads when it builds the marker record.
        fieldKeys.add("org");  // for validation
        fieldKeys.add("booktype");  // for validation
        fieldKeys.add("account");
        fieldKeys.add("accounttable");
        fieldKeys.add("assgrp");
        fieldKeys.add("measureunit");
        fieldKeys.add("currency");
        fieldKeys.add("curlocal");
        fieldKeys.add("isdeleted");
        fieldKeys.addAll(ComAssistTable.getMaxCommonAssistKeys());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        getOption().setVariableValue("ischeckctbotplk", "false");
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                boolean isEndInit = false;

                // Only the first row's org and book type are read, so the check assumes every row
                // in the batch belongs to the same book; an empty batch adds no errors.
                if (dataEntities.length > 0) {
                    ExtendedDataEntity dataEntity = dataEntities[0];
                    DynamicObject obj = dataEntity.getDataEntity();
                    long org = obj.getLong(InitBalance.id_("org"));
                    long booktype = obj.getLong(InitBalance.id_("booktype"));

                    DynamicObject book = AccSysUtil.loadSingleBook(org, booktype, "isendinit");
                    // A book that cannot be loaded counts as not ended, so the deletion is
                    // allowed.
                    isEndInit = book != null && book.getBoolean("isendinit");
                }
                
                if (isEndInit) {
                    // 已结束初始化，不允许删除。
                    Stream.of(dataEntities)
                        .filter(x -> ! x.getDataEntity().getBoolean("isdeleted"))
                        .forEach(entity -> addErrorMessage(entity,
                                ResManager.loadKDString("已结束初始化，不允许删除。",
                                        "InitBalanceDeleteOp_0", "fi-gl-opplugin", new Object[0])));
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> saveDeleteds = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            // Rows already flagged isdeleted get no new record, so deleting a marker record never
            // produces another one.
            if (! dataEntity.getBoolean("isdeleted")) {
                DynamicObject newDynObj = InitBalanceSaveOp.createDeletedInitBalance(dataEntity);
                saveDeleteds.add(newDynObj);
            }
        }
        
        if (! saveDeleteds.isEmpty()) {
            // All marker records are saved in one call, and only when at least one was built.
            SaveServiceHelper.save(saveDeleteds.toArray(new DynamicObject[0]));
        }
    }
}
