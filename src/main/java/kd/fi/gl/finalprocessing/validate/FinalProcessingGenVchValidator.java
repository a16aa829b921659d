/*
 * Base validator for generating vouchers from a period-end processing scheme: validate reads the
 * openedperiod option, loads all selected schemes in one batch and runs the common checks on each.
 * Those checks resolve the account book from the org and book-type fields named in the constructor
 * and stop at the first failure. Only then do they call check, which subclasses override to return
 * their own error strings. Every message goes through the overridden addMessage, so it ends with a
 * full stop in the current language.
 */
package kd.fi.gl.finalprocessing.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.util.MultiLangPunc;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.finalprocess.service.AbstractEndingProcessingService;
import kd.fi.gl.util.FinalProcessUtil;
import kd.fi.gl.util.TipsUtils;

/**
 * 生成凭证校验基类
 *
 */
public abstract class FinalProcessingGenVchValidator extends AbstractValidator {

    /**
     * Property keys on the scheme record for its org and book-type references; bookstype is also
     * the key passed when org and book messages are formatted.
     */
    private String org;
    private String bookstype;

    public FinalProcessingGenVchValidator(String org, String bookstype) {
        this.org = org;
        this.bookstype = bookstype;
    }

    protected String getBookFieldKey() {
        return bookstype;
    }

    /**
     * 不同结账项目重载.
     * 
     * @param dataEntity dataEntity
     * @return AbstractEndingProcessingService
     */
    protected abstract AbstractEndingProcessingService getEndingProcessService(DynamicObject dataEntity);

    /**
     * 选择了指定期间. 0表示没有选择指定期间.
     */
    protected long specifiedPeriodId = 0;

    @Override
    public void validate() {
        OperateOption option = this.getOption();
        String openedPeriod = option.getVariableValue("openedperiod", "0");
        // specifiedPeriodId is reset on every validate call, before the empty check, so a
        // subclass's check sees the current operation's value; a non-numeric option throws
        // NumberFormatException.
        specifiedPeriodId = Long.parseLong(openedPeriod);

        if (dataEntities.length <= 0) {
            return;
        }
        final String entityName = dataEntities[0].getDataEntity().getDynamicObjectType().getName();
        List<Object> ids = new ArrayList<Object>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            ids.add(dataEntity.getBillPkId());
        }

        // All schemes are loaded in one cache read keyed by primary key, using the type name of
        // the first entity for the whole batch.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(ids.toArray(), entityName);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            checkSchemeValidity(dataEntity, map);
        }
    }

    /**
     * 检查结账方案数据的合法性.
     * 
     * @param ext ExtendedDataEntity
     * @param map Map
     */
    private void checkSchemeValidity(final ExtendedDataEntity ext, final Map<Object, DynamicObject> map) {
        checkGenVch(ext, map);
    }

    @Override
    protected void addMessage(ExtendedDataEntity dataEntity, String content) {
        // TipsUtils.safeSuffix is given the localized full stop, so subclass messages do not need
        // to add one themselves.
        super.addMessage(dataEntity, TipsUtils.safeSuffix(content, MultiLangPunc.fullStop()));
    }

    private boolean checkGenVch(ExtendedDataEntity ext, final Map<Object, DynamicObject> map) {
        Object pkId = ext.getBillPkId();
        // A missing or zero primary key is treated as a deleted scheme; the cast means a non-null
        // key must be a Long.
        if (pkId == null || (Long) pkId == 0) {
            addMessage(ext, ResManager.loadKDString("生成凭证失败，请查看该方案是否已被删除。", "FinalProcessingGenVchValidator_0", "fi-gl-opplugin", new Object[0]));
            return false;
        }
        DynamicObject db = map.get(pkId);
        Long orgId = db.getDynamicObject(org).getLong("id");
        Long booktypeId = db.getDynamicObject(bookstype).getLong("id");

        AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, booktypeId);
        if (accountBookInfo == null) {
            addMessage(ext, ResManager.loadKDString("未找到该方案的账簿信息，请检查是否已删除。", "FinalProcessingGenVchValidator_1", "fi-gl-opplugin", new Object[0]));
            return false;
        }

        if ("0".equals(accountBookInfo.getEnable())) {
            addMessage(ext, FinalProcessUtil.formatOrgBookMessage(db, bookstype, ResManager.loadKDString("账簿已禁用，无法生成凭证。", "FinalProcessingGenVchValidator_2", "fi-gl-opplugin", new Object[0])));
            return false;
        }

        // The checks run in this order: book found, book enabled, scheme billstatus not "0", book
        // initialization finished; the subclass check runs only after all four pass.
        if ("0".equals(db.getString("billstatus"))) {
            addMessage(ext,  FinalProcessUtil.formatOrgBookMessage(db, bookstype, ResManager.loadKDString("禁用的方案无法生成凭证。", "FinalProcessingGenVchValidator_3", "fi-gl-opplugin", new Object[0])));
            return false;
        }

        if (!accountBookInfo.isIsendinit()) {
            addMessage(ext,  FinalProcessUtil.formatOrgBookMessage(db, bookstype, ResManager.loadKDString("还没有结束初始化", "FinalProcessingGenVchValidator_4", "fi-gl-opplugin", new Object[0])));
            return false;
        }

        String[] checkArray = check(db, accountBookInfo);
        // Both null and an empty array count as passed; otherwise each string becomes a separate
        // message on this entity.
        if (checkArray == null || checkArray.length == 0) {
            // 校验通过
            return true;
        }

        for (String checkStr : checkArray) {
            addMessage(ext, checkStr);
        }
        return false;
    }

    /**
     * 校验, 重载.
     * 
     * @param db DynamicObject
     * @param accountBookInfo AccountBookInfo
     * @return 错误内容
     */
    public String[] check(final DynamicObject db, final AccountBookInfo accountBookInfo) {
        // Returning null means no extra checks, which checkGenVch treats as passed.
        return null;
    }
}
