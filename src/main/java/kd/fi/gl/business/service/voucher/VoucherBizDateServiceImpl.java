/*
 * The entry business-date service: the switch is the general ledger's bill parameter
 * fi.gl.voucher.entrybizdate (off by default); dates compare by calendar day.
 */
package kd.fi.gl.business.service.voucher;

import java.util.Date;

import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.util.DateUtil;

public class VoucherBizDateServiceImpl implements IVoucherBizDateService {

    @Override
    public boolean isEntryBizDateEnabled() {
        return BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.voucher.entrybizdate", false);
    }

    @Override
    public int compareDate(Date date, Date other) {
        return DateUtil.makeDateOnDayStrart(date).compareTo(DateUtil.makeDateOnDayStrart(other));
    }
}
