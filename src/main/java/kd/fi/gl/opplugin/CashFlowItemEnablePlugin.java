/*
 * Rejects enabling a cash flow item marked as arising from exchange rate changes when another item
 * is already marked, unless that marked item is the parent of the one being enabled. The check
 * queries all other marked items visible to the entity's use organization and looks for the parent id
 * among them.
 */
package kd.fi.gl.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 校验汇率变动现金流量只能被一个现金流量项目及其下级勾选
 */
public class CashFlowItemEnablePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // The data-permission filter depends only on the use organization, so it is built
                // once per organization and reused for later entities with the same one.
                Map<Long, QFilter> baseDataFilterMap = new HashMap<Long, QFilter>();//避免每个循环创建一个数据权限的过滤条件
                for (ExtendedDataEntity entity : this.getDataEntities()) {
                    DynamicObject dyo = entity.getDataEntity();
                    long useorgId = dyo.getLong("useorg_id");
                    boolean exchangeRate =dyo.getBoolean("isexchangerate");//是否是汇率变动产生的现金流量
                    // Entities not marked for exchange rate changes are not checked at all.
                    if(exchangeRate){
                        QFilter qids;
                        if(baseDataFilterMap.get(useorgId) == null){
                            qids = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", useorgId);
                            baseDataFilterMap.put(useorgId, qids);
                        }else{
                            qids = baseDataFilterMap.get(useorgId);
                        }
                        QFilter prefit = new QFilter("isexchangerate", "=" , true);//查询已勾选汇率变动的项目ID
                        // A limit of -1 is passed, so every other marked item in the organization's
                        // scope is returned, not just the first.
                        List<Object> rids = QueryServiceHelper.queryPrimaryKeys("gl_cashflowitem", new QFilter[]{qids, prefit, new QFilter("id", "!=", dyo.getPkValue())}, null, -1);
                        Object parentid = dyo.getLong("parent_id");
                        // An error is added only when marked items exist and the parent is not one
                        // of them. With no marked items the first one passes; for example, if item
                        // 5 is marked, a child of 5 passes but an unrelated item fails.
                        if(!rids.isEmpty() && !rids.contains(parentid)){
                            this.addErrorMessage(entity,
                                    ResManager.loadKDString("汇率变动产生的现金流量只能被一个现金流量项目和它的下级勾选，其他现金流量项目不能被勾选。",
                                            "CashFlowItemEnablePlugin_0","fi-gl-opplugin",new Object[0]));
                        }
                    }

                }
            }
        });
    }

}
