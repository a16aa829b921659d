/*
 * Template operation plugin for reverting initialization. Subclasses supply the validator and the
 * flag update, while this class registers validators and applies the update to every book inside
 * the operation transaction.
 */
package kd.fi.gl.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.util.MulTenantUtil;

public abstract class AntiCloseInitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        AbstractValidator validator = getAntiInitValidator();
        // A null validator from the subclass is simply not registered.
        if (validator != null) {
            e.getValidators().add(validator);
        }
        if (MulTenantUtil.isOpenMulTenant()) {
            // Under multi-tenancy a second validator is always added; subclasses may override
            // getMulTenantInitValidator to replace it.
            e.getValidators().add(getMulTenantInitValidator());
        }
    }

    protected abstract AbstractValidator getAntiInitValidator();
    
    protected AbstractValidator getMulTenantInitValidator() {
    	return new BalMulTenantInitValidator();
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The superclass hook runs first, then each book's flag is changed by antiCloseInitFlag in
        // the order the entities arrive.
        super.beginOperationTransaction(e);
        
        for (DynamicObject book : e.getDataEntities()) {
            antiCloseInit(book);
        }
    }

    private void antiCloseInit(DynamicObject book) {
        // 修改初始化标记
        antiCloseInitFlag(book);

    }

    protected abstract void antiCloseInitFlag(DynamicObject book);

}
