/*
 * The registry of the general ledger's service implementations: getService hands out the one
 * implementation registered for a service interface. Each implementation is registered once, in
 * the static block below.
 */
package kd.fi.gl.business;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.gl.business.service.BaseDataServiceImpl;
import kd.fi.gl.business.service.NoticeServiceImpl;
import kd.fi.gl.business.service.assgrp.AssistValueCheckServiceImpl;
import kd.fi.gl.business.service.balance.BalanceVoucherServiceImpl;
import kd.fi.gl.business.service.cf.CashFlowFlexServiceImpl;
import kd.fi.gl.business.service.cf.CashFlowOriginalCurrencyServiceImpl;
import kd.fi.gl.business.service.dap.DAPServiceImpl;
import kd.fi.gl.business.service.govt.GovDiffBalanceServiceImpl;
import kd.fi.gl.business.service.log.AcctBalanceDelLogServiceImpl;
import kd.fi.gl.business.service.log.CfBalanceDelLogServiceImpl;
import kd.fi.gl.business.service.reciprocal.ReciprocalServiceImpl;
import kd.fi.gl.business.service.voucher.VoucherBizDateServiceImpl;
import kd.fi.gl.business.service.voucher.VoucherQueryServiceImpl;
import kd.fi.gl.govt.business.service.DiffDealServiceImpl;
import kd.fi.gl.govt.business.service.IDiffDealService;
import kd.fi.gl.interfaces.service.IBaseDataService;
import kd.fi.gl.interfaces.service.INoticeService;
import kd.fi.gl.interfaces.service.assgrp.IAssistValueCheckService;
import kd.fi.gl.interfaces.service.balance.IBalanceVoucherService;
import kd.fi.gl.interfaces.service.cf.ICashFlowFlexService;
import kd.fi.gl.interfaces.service.cf.ICashFlowOriginalCurrencyService;
import kd.fi.gl.interfaces.service.dap.IDAPService;
import kd.fi.gl.interfaces.service.govt.IGovDiffBalanceService;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.interfaces.service.voucher.IVoucherQueryService;
import kd.fi.gl.voucher.service.IVoucherSynRelationService;
import kd.fi.gl.voucher.service.VoucherSynRelationServiceImpl;

public final class GLServiceFactory {
    /**
     * Keyed by the exact class passed to register, so getService finds an entry only for that same
     * class, not for a superinterface of it.
     */
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        // The static block runs once, when the class is first initialised, so every service is
        // registered before getService can run; each implementation is one instance shared by all
        // callers.
        register(IBalanceVoucherService.class, new BalanceVoucherServiceImpl());
        register(IVoucherBizDateService.class, new VoucherBizDateServiceImpl());
        register(ICashFlowOriginalCurrencyService.class, new CashFlowOriginalCurrencyServiceImpl());
        register(ICashFlowFlexService.class, new CashFlowFlexServiceImpl());
        register(IAssistValueCheckService.class, new AssistValueCheckServiceImpl());
        register(IVoucherQueryService.class, new VoucherQueryServiceImpl());
        register(IVoucherSynRelationService.class, new VoucherSynRelationServiceImpl());
        register(IDiffDealService.class, new DiffDealServiceImpl());
        register(IGovDiffBalanceService.class, new GovDiffBalanceServiceImpl());
        register(IDAPService.class, new DAPServiceImpl());
        register(IBaseDataService.class, new BaseDataServiceImpl());
        // The two delete-log services are keyed by their implementation class rather than an
        // interface, so callers must ask for AcctBalanceDelLogServiceImpl.class or
        // CfBalanceDelLogServiceImpl.class.
        register(AcctBalanceDelLogServiceImpl.class, new AcctBalanceDelLogServiceImpl());
        register(CfBalanceDelLogServiceImpl.class, new CfBalanceDelLogServiceImpl());
        register(IReciprocalService.class, new ReciprocalServiceImpl());
        register(INoticeService.class, new NoticeServiceImpl());
    }

    /**
     * The factory has no instances; it is used only through its static methods.
     */
    private GLServiceFactory() {
    }

    /**
     * The shared type parameter means each key can only be paired with an instance of that type at
     * compile time, which is what lets getService cast the stored value back.
     */
    private static <T> void register(Class<T> type, T implementation) {
        SERVICES.put(type, implementation);
    }

    public static <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type);
        // An unregistered class fails at once instead of returning null; a null type already fails
        // in the lookup, since ConcurrentHashMap rejects null keys.
        if (service == null) {
            throw new IllegalStateException("no general-ledger service is registered for " + type.getName());
        }
        // Class.cast checks the type at run time, and the pairing enforced in register means it
        // returns the stored instance.
        return type.cast(service);
    }
}
