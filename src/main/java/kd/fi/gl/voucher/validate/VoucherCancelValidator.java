/*
 * Checks vouchers before they are cancelled (作废). Each voucher must be in an open period and an
 * enabled book, must still exist if it was loaded from the database, must have status "B", and
 * must have no checked notice. Vouchers that pass all of these contribute their id, org and booked
 * date to a single VoucherUtils.isReciprocal call. A second loop flags every id that call returns.
 * Statuses read from the database take precedence over the in-memory billstatus.
 */
package kd.fi.gl.voucher.validate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.voucher.util.VoucherUtils;

public class VoucherCancelValidator extends AbstractValidator
{
	  @Override
	  public void initializeConfiguration()
	  {
	    super.initializeConfiguration();
	    setOperationName(ResManager.loadKDString("凭证作废", "VoucherCancelValidator_0", "fi-gl-opplugin",new Object[0]));
	  }

	  public void validate()
	  {
	    // The map is keyed by voucher id and holds the current status read from the database for
	    // the batch.
	    Map<Long, String> map = VoucherUtils.getStatusFromDB(this.dataEntities);
	    List<Long> ids = new ArrayList<>();
	    Set<Long> orgIds = new HashSet<>();
	    Set<Date> bookDates = new HashSet<>();
	    for (ExtendedDataEntity entity : this.dataEntities) {
	      DynamicObject voucher = entity.getDataEntity();
	      DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(voucher.getLong("book_id")), "gl_accountbook");
	      Long curPeriodId = Long.valueOf(book.getDynamicObject("curperiod").getLong("id"));
	      Long vchPeriodId = Long.valueOf(voucher.getDynamicObject("period").getLong("id"));
	      List<Long> opPeriod = GLUtil.getOpenPeriod(voucher.getLong("org.id"), voucher.getLong("booktype.id"));
	      // This is the same closed-period rule used elsewhere: a period id below the book's
	      // current period fails unless that period is in the open list.
	      if (vchPeriodId < curPeriodId && !opPeriod.contains(vchPeriodId)) {
	        addMessage(entity, ResManager.loadKDString("凭证所属期间已结账，请先反结账后再操作凭证。", "VoucherCancelValidator_1", "fi-gl-opplugin", new Object[0]),
	                ErrorLevel.Error);
	        continue;
	      }
	      String enable = book.getString("enable");
	      if ("0".equals(enable)) {
	        addMessage(entity, ResManager.loadKDString("无法操作已禁用账簿的凭证。", "VoucherCancelValidator_2", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
	        continue;
	      }
	      // The check applies only to entities loaded from the database; if such an entity is
	      // absent from the status map, it is reported as deleted.
	      if (voucher.getDataEntityState().getFromDatabase() && !map.containsKey(voucher.getLong("id"))) {
	        addErrorMessage(entity, ResManager.loadKDString("该条数据不存在，可能已被删除。", "VoucherCancelValidator_3", "fi-gl-opplugin", new Object[0]));
	        continue;
	      }
	      // The database status wins when present; new vouchers fall back to the billstatus held
	      // in memory.
	      String status = map.get(voucher.getLong("id")) != null ? map.get(voucher.getLong("id")) : voucher.getString("billstatus");
	      if (checkStatus(status))
	      {
	        addErrorMessage(entity, ResManager.loadKDString("已提交凭证才允许作废。", "VoucherCancelValidator_4", "fi-gl-opplugin", new Object[0]));
	      }
	      else if(checkNotice(voucher.getLong("id"))){
			  addErrorMessage(entity, ResManager.loadKDString("该凭证已勾稽通知单，不可作废。", "VoucherCancelValidator_5", "fi-gl-opplugin", new Object[0]));
		  }
	      else
	      {
	        // Only vouchers that passed every earlier check are collected, so the later loop never
	        // adds a second message to a voucher already rejected.
	        ids.add(Long.valueOf(voucher.getLong("id")));
	        orgIds.add(Long.valueOf(voucher.getLong("org_id")));
	        bookDates.add(voucher.getDate("bookeddate"));
	      }
	    }
	    // Org ids and booked dates are unions across the whole batch, not per-voucher pairs.
	    Set<Long> reciIds = VoucherUtils.isReciprocal(ids, orgIds, bookDates);
	    for (ExtendedDataEntity entity : this.dataEntities) {
	      DynamicObject voucher = entity.getDataEntity();
	      if (reciIds.contains(voucher.getLong("id"))) {
	        addErrorMessage(entity, ResManager.loadKDString("已核销的凭证不可作废。", "VoucherCancelValidator_6", "fi-gl-opplugin", new Object[0]));
	      }
	    }
	  }

	  private boolean checkNotice(long id){
		QFilter idF = new QFilter("voucher", "=", id);
		QFilter statusF = new QFilter("checkstatus", "=", "1");
		// A checked notice in either gl_cfnotice or gl_acnotice is enough to block cancellation.
		return QueryServiceHelper.exists("gl_cfnotice",new QFilter[]{idF,statusF}) || QueryServiceHelper.exists("gl_acnotice",new QFilter[]{idF,statusF});
	  }

	  private boolean checkStatus(String status)
	  {
	    // Only "B" passes; any other value, null included, returns true and raises an error.
	    if ("B".equals(status)) {
	      return false;
	    }
	    return true;
	  }
}
