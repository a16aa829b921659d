/*
 * Holds the header values of one voucher read by the cash flow preset query. It also holds whether
 * original-currency cash flow is enabled for the voucher's org, book type and period. That flag is
 * resolved once in the constructor through ICashFlowOriginalCurrencyService and set on a
 * VoucherSaveValidatorParam built for this voucher, so every accessor afterwards only returns
 * stored values.
 */
package kd.fi.gl.voucher.preset;

import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.cf.ICashFlowOriginalCurrencyService;
import kd.fi.gl.util.VoucherSaveValidatorParam;

/**
 *凭证的小部分数据
 */
public class VoucherHead {
    private final long id;
    private final String mainStatus;
    private final String suppStatus;
    private final long orgId;
    private final long bookTypeId;
    /**
     * Account table id, taken from the entry row that built this head.
     */
    private final long accTabId;

    private final long periodId;

    private final VoucherSaveValidatorParam voucherSaveValidatorParam;

    private final boolean enableCFOriCurrency;

    protected VoucherHead(long id, String mainStatus, String suppStatus, long orgId, long bookTypeId, long accTabId,  long periodId) {
        this.id = id;
        this.mainStatus = mainStatus;
        this.suppStatus = suppStatus;
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        this.accTabId = accTabId;
        this.periodId = periodId;
        // 查询是否打开了原币
        ICashFlowOriginalCurrencyService cashFlowOriginalCurrencyService = GLServiceFactory.getService(ICashFlowOriginalCurrencyService.class);
        // Runs for every new head, so n vouchers make n service calls even when they share org,
        // book type and period.
        this.enableCFOriCurrency = cashFlowOriginalCurrencyService.enableState(orgId, bookTypeId, periodId);

        // 把预置会用到的数据，先查出来
        voucherSaveValidatorParam = new VoucherSaveValidatorParam();
        voucherSaveValidatorParam.setEnableCFOriCurrency(enableCFOriCurrency);
    }

    protected long getId() {
        return id;
    }

    protected String getMainStatus() {
        return mainStatus;
    }

    protected String getSuppStatus() {
        return suppStatus;
    }

    protected long getOrgId() {
        return orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    protected long getAccTabId() {
        return accTabId;
    }

    protected long getPeriodId() {
        return periodId;
    }

    protected VoucherSaveValidatorParam getVoucherSaveValidatorParam() {
        return voucherSaveValidatorParam;
    }

    protected boolean enableCFOriCurrency() {
        return enableCFOriCurrency;
    }
}
