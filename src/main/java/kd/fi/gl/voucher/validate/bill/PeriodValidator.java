/*
 * Checks a voucher's book, period and dates before it is saved. The book must exist and be enabled
 * with a current period, and the voucher period must not be closed unless the ignore-period option
 * is on. The booked date must fall inside the period, whose type must match the book's. The
 * business date must not be after the booked date unless entry-level business dates are enabled.
 * Each failure returns at once with one localized message. On success it writes the day-start
 * booked and business dates back and fills a missing create time, so the check also changes the
 * voucher.
 */
package kd.fi.gl.voucher.validate.bill;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.util.DateUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.OrgBookTypeUtil;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchDynWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.wrap.DynWrapper;

/**
 * 记账日期、期间校验器
 */
public class PeriodValidator implements IVoucherValidator {

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
        ValidateResult result = ValidateResult.create();

        VchDynWrapper vchDynWrapper = vchExtDataEntityWrapper.getVchDynWrapper();

        DynamicObject bookDynOnVch = vchDynWrapper.getDynamicObject("book");
        if (bookDynOnVch == null) {
            return result.setErrorMsg(ResManager.loadKDString("核算组织对应账簿不存在，请先在核算体系维护对应账簿。", "PeriodValidator_0",
                GLApp.instance.oppluginModule()));
        }

        DynWrapper periodDynOnVch = vchDynWrapper.getPeriod();
        if (periodDynOnVch == null) {
            return result.setErrorMsg(ResManager.loadKDString("记账期间为空", "PeriodValidator_1", GLApp.instance.oppluginModule()));
        }

        long bookIdOnVch = bookDynOnVch.getLong("id");

        if (!bookDynOnVch.getBoolean("enable"))
            return result.setErrorMsg(ResManager.loadKDString("无法保存已禁用账簿的凭证。", "PeriodValidator_3", GLApp.instance.oppluginModule()));

        long curPeriodId = bookDynOnVch.getLong("curperiod_id");
        // A zero current period id means the book has none; the book id, not its name, fills the
        // %s in the message.
        if (curPeriodId == 0) {
            return result.setErrorMsg(String.format(
                ResManager.loadKDString("“%s”账簿无法获取当前期间。", "PeriodValidator_4", GLApp.instance.oppluginModule()), bookIdOnVch));
        }

        long periodIdOnVch = periodDynOnVch.getLong("id");
        boolean isIgnorePeriod = voucherContext.getVoucherOption().isIgnorePeriod();
        // 校验期间
        if (!isIgnorePeriod && curPeriodId > periodIdOnVch) {
            // Period ids are compared as if larger means later. With current 5 and voucher 3, 3
            // must be in the opened list for this org and book type; a voucher period of 5 or 6
            // skips the lookup.
            long orgIdOnVch = vchExtDataEntityWrapper.getOrgId();
            long bookTypeId = vchExtDataEntityWrapper.getBookTypeId();
            List<Long> openedPeriodIdList =
                (List)voucherContext.getOpenedPeriodCache().get(OrgBookTypeUtil.createGroupKey(orgIdOnVch, bookTypeId));
            if (!openedPeriodIdList.contains(periodIdOnVch)) {
                return result.setErrorMsg(
                    ResManager.loadKDString("凭证所属期间已结账，请先反结账后再操作凭证。", "PeriodValidator_5", GLApp.instance.oppluginModule()));
            }
        }

        // 从缓存中获取期间
        periodDynOnVch = new DynWrapper((DynamicObject)voucherContext.getPeriodDynCache().get(periodIdOnVch));
        // 记账日期设置-记账日期是否不在期间里面或者不是同一个期间类型
        Date bookedDate = vchDynWrapper.getDate("bookeddate");
        // Dropping the time of day lets a booked date on the period's last day still pass the
        // inclusive end-date check.
        bookedDate = DateUtil.makeDateOnDayStrart(bookedDate);
        // The begin and end dates are inclusive, and the period type must match the book's; if any
        // of the three fails, control falls to the mismatch message at the end.
        if (bookedDate.compareTo(periodDynOnVch.getDate("begindate")) >= 0
            && bookedDate.compareTo(periodDynOnVch.getDate("enddate")) <= 0
            && bookDynOnVch.getLong("periodtype.id") == periodDynOnVch.getLong("periodtype.id")) {
        	
        	Date bizDate = vchDynWrapper.getBizDate();
	         bizDate = DateUtil.makeDateOnDayStrart(bizDate);
	         // A business date one day after the booked date fails here unless the service enables
	         // entry-level business dates.
	         if(bizDate.after(bookedDate) && !((IVoucherBizDateService)GLServiceFactory.getService(IVoucherBizDateService.class)).isEntryBizDateEnabled()) {
	        	 return result.setErrorMsg(
	                        String.format(ResManager.loadKDString("业务日期%1$s晚于记账日期%2$s。", "PeriodValidator_7",
	                            GLApp.instance.oppluginModule()),
	                            voucherContext.getSimpleDateFormat().format(bizDate),
	                            voucherContext.getSimpleDateFormat().format(bookedDate)));
	         }
	         
        	 // The normalized dates are written back only on this success path, so a failed check
        	 // leaves the voucher's dates unchanged.
        	 vchDynWrapper.set("bookeddate", bookedDate);
		     vchDynWrapper.setBizDate(bizDate);
		     // An existing create time is kept; only a null one is set to the current moment.
		     if(vchDynWrapper.getDate("createtime") == null) {
		    	 vchDynWrapper.set("createtime", new Date());
		     }
            return result;
        }
        // Reached when the booked date lies outside the period or the period type differs from the
        // book's.
        return result.setErrorMsg(ResManager.loadKDString("记账日期与期间不符。", "PeriodValidator_6", GLApp.instance.oppluginModule()));

    }

}
