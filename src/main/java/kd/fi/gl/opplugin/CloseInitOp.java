/*
 * Abstract operation plugin that ends balance or cash-flow initialization for each book in the
 * operation. onAddValidators registers the subclass's validator, plus a multi-tenant validator
 * when multi-tenancy is on. In the transaction, each book in turn loads its assist configuration
 * and enabled currencies into shared fields, then locks and runs updateBalance, which calls
 * doUpdate. After that it fires BalExtendTrigger and saves the init flag. Subclasses supply the
 * form id, lock key, validator, init data, new balance objects and flag saving. doDataUpdate is
 * the batch writer: it assigns ids to new rows, logs the changes and saves them.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistService;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.balcal.BalExtendTrigger;
import kd.fi.gl.balcal.log.BalChangeAction;
import kd.fi.gl.balcal.log.DataChangeLog;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.interfaces.service.bal.log.BalChangeLogger;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.util.MulTenantUtil;
import kd.sdk.fi.gl.extpoint.bal.BalKey;

/**
 * 余额表结束初始化操作插件
 *
 */

public abstract class CloseInitOp extends AbstractOperationServicePlugIn {
    protected final static Log logger = LogFactory.getLog(CloseInitOp.class);
    /**
     * 配置的辅助核算项目
     */
    protected List<CommonAssist> commonAssists = new ArrayList<>(2);

    /**
     * 本位币配置
     */
    protected Collection<LocalCurrencyConfigVO> localCurList = new ArrayList<>(3);

    /**
     * Records inserted and updated rows in doDataUpdate under BalChangeAction.END_INIT.
     */
    protected final BalChangeLogger balLogger = BalChangeLogger.create();

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(getCloseInitValidator());

        // The multi-tenant validator is added only when multi-tenancy is enabled.
        if (MulTenantUtil.isOpenMulTenant()) {
            e.getValidators().add(getMulTenantInitValidator());
        }
    }

    /**
     * 结束余额或现金流量初始化 校验器
     * @return 校验器
     */
    protected abstract AbstractValidator getCloseInitValidator();

    protected AbstractValidator getMulTenantInitValidator() {
        return new BalMulTenantInitValidator();
    }

    /**
     * 结束初始化
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Books are handled one after another, and commonAssists and localCurList are overwritten
        // for each book.
        for (DynamicObject book : e.getDataEntities()) {
            endInit(book);
        }
    }

    private void endInit(DynamicObject book) {
        long orgId = book.getLong(GLField.id_("org"));
        long bookTypeId = book.getLong(GLField.id_("bookstype"));

        // 更新配置的辅助核算项目信息
        initComassist(book);
        initMulCur(book);
        // Taken before the lock and passed to BalExtendTrigger.
        Date updateTime = new Date();
        // 加锁后更新余额表，加锁失败则报错
        if (!Lock.tryLock(orgId, bookTypeId, getLockKey(),
                () -> updateBalance(book))) {
            OperateErrorInfo error = new OperateErrorInfo();
            error.setLevel(ErrorLevel.Error);
            error.setMessage(
                    ResManager.loadKDString("有凭证操作，请稍后再试。", "CloseInitOp_0", "fi-gl-opplugin", new Object[0]));
            getOperationResult().addErrorInfo(error);
            return;
        }
        // The last argument is true only when the subclass form id is gl_balance.
        BalExtendTrigger.updateBal(orgId, bookTypeId, updateTime, "gl_balance".equals(this.getFormId()));
        // 保存结束初始化标识
        saveInitFlag(book);
    }

    protected void initMulCur(DynamicObject book) {
        localCurList = LocalCurrencyConfigService.queryEnableCurrencies();
    }

    /**
     * 初始化配置的辅助核算项目信息
     */
    protected void initComassist(DynamicObject book) {
        commonAssists = ((ICommonAssistService) BDGLServiceFactory.getService(ICommonAssistService.class))
                .getCommonAssists(book.getLong(GLField.id_("org")), book.getLong(GLField.id_("bookstype")));
        // Sorting by seq keeps the comassist numbering fixed across queries and writes.
        commonAssists.sort(Comparator.comparingInt(CommonAssist::getSeq));
    }


    /**
     * 拼接辅助属性字段
     */
    protected String getComfield() {
        // Returns "" when no assists are configured; with 3 assists it returns
        // ",comassist1,comassist2,comassist3". The leading comma means it is appended to an
        // existing select list.
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= commonAssists.size(); i++) {
            sb.append(",").append("comassist").append(i);
        }
        return sb.toString();
    }

    protected void updateBalance(DynamicObject book) {
        this.doUpdate(book);
    }

    /**
     * Default does nothing; subclasses override it to write balances.
     */
    protected void doUpdate(DynamicObject book) {
    }

    /**
     * 批量更新数据到数据库
     */
    void doDataUpdate(MainEntityType balType, List<DynamicObject> objList) {
        // 根据 ID 分割 更新与新增
        List<DynamicObject> inserts = new ArrayList<>(objList.size() / 2);
        List<DynamicObject> updates = new ArrayList<>(objList.size() / 2);
        for (DynamicObject bal : objList) {
            if (Objects.isNull(bal.getPkValue()) || bal.getPkValue().equals(0L)) {
                inserts.add(bal);
            } else {
                updates.add(bal);
            }
        }

        // 生成新数据的ID
        long[] ids = ORM.create().genLongIds(balType, inserts.size());
        ISimpleProperty primaryKey = balType.getPrimaryKey();
        for (int i = 0; i < inserts.size(); i++) {
            primaryKey.setValueFast(inserts.get(i), ids[i]);
        }
        // Logging runs after the ids are set, so inserted rows are recorded with their new keys
        // under table name T_GL_CASHFLOW.
        balLogger.recordInsertDyo("T_GL_CASHFLOW", inserts, BalChangeAction.END_INIT, commonAssists.size());
        balLogger.recordInitUpdateCF(updates, commonAssists.size());

        // Inserts and updates are saved together in one call.
        BusinessDataWriter.save(balType, objList.toArray());

        List<Object> collect = objList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // The key list is logged only when DebugTrace is enabled.
        if (DebugTrace.enable()){
            logger.info("B Update Cashflow Balance：" + collect);
        }
    }

    protected BalChangeLogger getBalLogger() {
        return balLogger;
    }

    protected abstract DataSet getInitData(DynamicObject book);


    protected abstract boolean setBalanceUpdParam(DynamicObject book, Row initCashFlow, MainEntityType cashFlowType, List<DynamicObject> objList, List<Object> rmvList, List<BalKey> delDemension, Map<String, DataChangeLog> id2Log);

    /**
     * 保存结束初始化标识
     *
     * @param book 账簿
     */
    protected abstract void saveInitFlag(DynamicObject book);

    /**
     * 生成新的余额dy
     *
     * @param initCashFlow 初始化分录
     * @param book         账簿
     * @return 新的余额dy
     */
    protected abstract DynamicObject newBalance(Row initCashFlow, DynamicObject book, long endPeriodId);

    protected abstract String getFormId();


    protected abstract LockKey getLockKey();
    
}
