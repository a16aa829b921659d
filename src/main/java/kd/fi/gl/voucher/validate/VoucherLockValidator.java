/*
 * Acquires shared locks for each voucher as the last validation of an operation, so the other
 * checks run first, and reports an error for each voucher whose lock request is refused. Submit
 * requests the book's closing lock first. Other operations, or a submit whose closing lock was
 * granted, request the period's account table lock and, when cross-tenant mode is on, the
 * cross-tenant account table lock. All requests go through one lock object that close releases, so
 * the validator must be closed after use.
 */
package kd.fi.gl.voucher.validate;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidatePriority;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.ctsy.CtsyCommonService;
import kd.fi.gl.cache.ThreadCacheKey;
import kd.fi.gl.enums.GLBillParamEnum;
import kd.fi.gl.voucher.lock.VoucherOperationShareLock;

/**
 * <h3> 凭证锁校验</h3>
 * <p>
 * 作为优先级最后一个的单据操作校验<br>
 * </p>
 */
public class VoucherLockValidator extends AbstractValidator implements AutoCloseable {

    /**
     * Every lock request in validate goes through this one object, and close delegates to it.
     */
    private final VoucherOperationShareLock lock = new VoucherOperationShareLock();


    private CtsyCommonService ctsyCommonService;


    public VoucherLockValidator() {
        ctsyCommonService = (CtsyCommonService) BDGLServiceFactory.getService(CtsyCommonService.class);
        setValidatePriority(ValidatePriority.Last);
    }


    @Override
    public void validate() {
        // 开关关闭时跳过该校验
        if (!GLBillParamEnum.VOCUHER_LOCK_VALIDATOR_ENABLE.getBooleanValue()) {
            return;
        }

        // With submit, a refused closing lock skips the account checks for that voucher, and a
        // granted one falls through to them, so one submitted voucher can still get up to two
        // account-lock errors.
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            long orgId = dataEntity.getDataEntity().getLong("org_id");
            long bookTypeId = dataEntity.getDataEntity().getLong("booktype_id");

            // 提交时申请对账簿的结账共享锁
            if ("submit".equalsIgnoreCase(getOperateKey())
                    && !lock.requireCloseLock(orgId, bookTypeId)) {
                // 结账/反结账中，申请共享锁失败
                addErrorMessage(dataEntity, ResManager.loadKDString("当前账簿正在执行“结账”或“反结账”操作，请稍后再试。",
                        "VoucherShareLockValidator_0", "fi-gl-opplugin", new Object[0]));
            } else {
                // 申请对当前期间科目表的共享锁

                long periodId = dataEntity.getDataEntity().getLong("period_id");
                long accountTableId = getAccountTableId(orgId, bookTypeId, periodId);
                if (!lock.requireAccountLock(orgId, accountTableId)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("当前科目表正在操作版本化，请稍后再试。",
                            "VoucherShareLockValidator_1", "fi-gl-opplugin", new Object[0]));
                }

                // 跨租户版本删除时，科目表被锁定
                if (ctsyCommonService.isCtsyEnabled() && !lock.requireCtsyAccountTableLock(accountTableId)) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString(
                                    "当前科目表正在执行跨租户的版本删除操作，为确保数据一致性，已被锁定，暂无法进行业务操作。可前往（“分布式管理”>“事务查询”）查看处理进度。",
                                    "VoucherShareLockValidator_2", "fi-gl-opplugin", new Object[0]));
                }
            }

        }

    }

    /**
     * The same org, book type and period within one thread hits the cache, so a batch of vouchers
     * sharing these ids calls AccountRefUtils only once.
     */
    private long getAccountTableId(long orgId, long bookTypeId, long periodId) {
        // 同一请求中，缓存当前期间科目表id，减少调用
        return (Long) ThreadCache.get(ThreadCacheKey.buildGetCurPeriodAccountTableIdKey(orgId, bookTypeId, periodId),
                () -> AccountRefUtils.getCurPeriodAccountTableId(orgId, bookTypeId, periodId));
    }


    @Override
    public void close() {
        lock.close();
    }
}
