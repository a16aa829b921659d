/*
 * After cross-tenant conversion sets base data, copies the account chosen for each target bill
 * onto its account_id field. It first maps each converted entity's id to the id carried in its
 * account field. It then looks up each target bill by primary key in that map. Finally it reloads
 * references so the account object behind account_id is filled in.
 */
package kd.fi.gl.opplugin.botp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ctbotp.CtDataBaseDataValue;
import kd.bos.entity.ctbotp.CtDataEntity;
import kd.bos.entity.ctbotp.CtDataEntityField;
import kd.bos.entity.ctbotp.CtDataEntityFieldValue;
import kd.bos.entity.ctbotp.plugin.save.ICtSavePlugIn;
import kd.bos.entity.ctbotp.plugin.save.args.AfterBatchSetBaseDataEventArg;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InitBalanceSetAcctForBotpPlugin implements ICtSavePlugIn {
    @Override
    public void afterBatchSetBaseData(AfterBatchSetBaseDataEventArg e) {
        List<CtDataEntity> ctDataEntities = e.getCtDataEntities();
        // 目标单据数据
        List<DynamicObject> dynamicObjects = e.getDynamicObjects();

        // The guard also keeps the get(0) call below from failing on an empty list.
        if (!dynamicObjects.isEmpty()){
            // 单据主键与科目ID的对应关系
            Map<Long,Long> billAccountMapping = new HashMap<>();

            // ctDataEntities集合的每一项对应一条单据
            for (CtDataEntity ctDataEntity : ctDataEntities) {
                Long tgtBillPk = ctDataEntity.getId();

                // 存入科目值
                List<CtDataEntityField> fields = ctDataEntity.getFields();
                for (CtDataEntityField field : fields) {
                    // If an entity carries more than one account field, the last one read wins in
                    // the map.
                    if ("account".equals(field.getName())){
                        CtDataEntityFieldValue value = field.getValue();
                        CtDataBaseDataValue baseDataValue = value.getBaseDataValue();
                        String id = baseDataValue.getId();
                        // The base data id arrives as a string and must parse as a long; a bill
                        // with no entry in the map later gets a null account_id.
                        billAccountMapping.put(tgtBillPk,Long.parseLong(id));
                    }
                }
            }

            // 给单据的科目字段赋值
            for (DynamicObject dynamicObject : dynamicObjects) {
                // 单据的唯一标识
                Object billPk =  dynamicObject.getPkValue();
                // 返回对应的科目标识
                Long accountId = billAccountMapping.get(billPk);
                // 赋值
                dynamicObject.set("account_id",accountId);
            }
            // 加载关联数据
            BusinessDataServiceHelper.loadRefence(
                    dynamicObjects.toArray(new DynamicObject[0]),
                    dynamicObjects.get(0).getDataEntityType());
        }
    }
}
