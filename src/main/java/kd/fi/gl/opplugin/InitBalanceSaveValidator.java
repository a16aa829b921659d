/*
 * Checks opening balances (gl_initbalance) before they are saved: a book that has ended its
 * initialization takes no new opening balance, and one save takes at most one row per combination
 * (InitBalanceKey), as InitBalanceSaveOp keeps one stored row per combination. Of two rows with the
 * same combination the later one is refused.
 */
package kd.fi.gl.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.balcal.InitBalanceKey;
import kd.fi.gl.constant.InitBalance;

public class InitBalanceSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<InitBalanceKey> keys = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject initBalance = dataEntity.getDataEntity();
            DynamicObject book = AccSysUtil.loadSingleBook(initBalance.getLong(InitBalance.id_("org")),
                    initBalance.getLong(InitBalance.id_("booktype")), "isendinit");
            if (book != null && book.getBoolean("isendinit")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("已结束初始化，无法新增初始余额。",
                        "InitBalanceSaveValidator_0", "fi-gl-opplugin"));
            } else if (!keys.add(new InitBalanceKey(initBalance))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("录入的数据中存在重复数据。",
                        "InitBalanceSaveValidator_1", "fi-gl-opplugin"));
            }
        }
    }
}
