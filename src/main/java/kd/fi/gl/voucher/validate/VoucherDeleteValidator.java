/*
 * Decides which vouchers in the current batch may be deleted, adding an error to each one that
 * fails and letting the rest pass. A first loop checks each voucher on its own, stopping at the
 * first failure: closed period, disabled book, missing stored row, status, review flag, the
 * automatic-voucher parameter and balance-log state. It gathers the ids, orgs and booked dates of
 * the vouchers that pass. Those vouchers are then checked together for reciprocal write-off and
 * for checked reconciliation notices. The distributed-transaction checks on each voucher and its
 * linked source bills, and the voucher-relation check, run over the whole batch whatever the
 * earlier checks found.
 */
package kd.fi.gl.voucher.validate;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.dap.IDAPService;
import kd.fi.gl.notice.NoticeUtils;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.util.TccUtil;
import kd.fi.gl.voucher.option.VoucherOption;
import kd.fi.gl.voucher.util.VoucherUtils;

/**
 * 凭证删除校验操作插件
 *
 */
public class VoucherDeleteValidator extends AbstractValidator {

  private static final Log logger = LogFactory.getLog(VoucherDeleteValidator.class);
  /**
   * Per-org cache of the autovouallowdel parameter, filled lazily inside validate so each org's
   * parameter is read at most once per validator instance.
   */
  private final Map<Long, Boolean> autoVouAllowDel = new HashMap<>();

  @Override
  public void initializeConfiguration() {
    super.initializeConfiguration();
    setOperationName(ResManager.loadKDString("凭证删除", "VoucherDeleteValidator_0",
        "fi-gl-opplugin", new Object[0]));
  }

  private static IDAPService getDAPService() {
    return GLServiceFactory.getService(IDAPService.class);
  }

  @Override
  public void validate() {
    // True when the calling operation sets the mechanism option variable; the manual-delete ban on
    // vouchers with source type 4 is then skipped entirely.
    boolean mechanismDel = getOption().containsVariable("mechanism");
    // Status per voucher id as currently stored; an entity loaded from the database whose id is
    // missing here is treated below as already deleted.
    Map<Long, String> map = VoucherUtils.getStatusFromDB(dataEntities);
    boolean checkBalLog = VoucherOption.checkBalLog();
    Set<Long> submittedVchId = Collections.EMPTY_SET;
    // Only vouchers whose stored status is A are sent to hasSubmittedVchId; when checkBalLog is
    // false the set stays empty and the balance-log check below never fires.
    if (checkBalLog) {
      List<Long> tempIds = map.entrySet().stream().filter(e -> "A".equals(e.getValue()))
          .map(e -> e.getKey()).collect(Collectors.toList());
      submittedVchId = VoucherUtils.hasSubmittedVchId(tempIds);
    }
    List<Long> tempVoucherIdList = new ArrayList<>(dataEntities.length);
    Map<Long, ExtendedDataEntity> tempVoucherIdDataEntityMap =
        new HashMap<Long, ExtendedDataEntity>(dataEntities.length);
    List<String> businessIds = new ArrayList<String>(dataEntities.length);
    // Books are cached by id so vouchers sharing a book load it from the cache only once per call.
    Map<Long, DynamicObject> accountBookMap = new HashMap<Long, DynamicObject>(8);
    Set<Long> orgIds = new HashSet<>();
    Set<Date> bookDates = new HashSet<>();
    for (ExtendedDataEntity entity : dataEntities) {
      DynamicObject voucher = entity.getDataEntity();
      businessIds.add(voucher.getString("id"));
      Long bookId = voucher.getLong("book_id");
      DynamicObject book = accountBookMap.get(bookId);
      if (book == null) {
        book = BusinessDataServiceHelper.loadSingleFromCache(
            Long.valueOf(voucher.getLong("book_id")), "gl_accountbook",
            "curperiod.id,enable");
        accountBookMap.put(bookId, book);
      }
      long curPeriodId = book.getLong("curperiod.id");
      long vchPeriodId = voucher.getDynamicObject("period").getLong("id");
      List<Long> opPeriod = GLUtil.getOpenPeriod(voucher.getLong("org.id"),
          voucher.getLong("booktype.id"));
      // A voucher dated in a period before the book's current period is treated as closed unless
      // that period is open for its org and book type; e.g. current period id 10, voucher period
      // id 8 passes with open list [8] but fails with an empty list.
      if (vchPeriodId < curPeriodId && !opPeriod.contains(vchPeriodId)) {
        addMessage(entity,
            ResManager.loadKDString("凭证所属期间已结账，请先反结账后再操作凭证。",
                "VoucherDeleteValidator_1", "fi-gl-opplugin", new Object[0]),
            ErrorLevel.Error);
        continue;
      }

      String enable = book.getString("enable");
      if ("0".equals(enable)) {
        addMessage(entity,
            ResManager.loadKDString("无法操作已禁用账簿的凭证。", "VoucherDeleteValidator_2",
                "fi-gl-opplugin", new Object[0]),
            ErrorLevel.Error);
        continue;
      }
      long id = voucher.getLong("id");
      // Only entities that came from the database must still exist; a new entity has no stored
      // status and falls through to its own billstatus below.
      if (voucher.getDataEntityState().getFromDatabase() && !map.containsKey(id)) {
        addErrorMessage(entity, ResManager.loadKDString("该条数据不存在，可能已被删除。",
            "VoucherDeleteValidator_3", "fi-gl-opplugin", new Object[0]));
        continue;
      }

      // 优先使用数据库中的单据状态
      String status = map.get(id) != null ? map.get(id) : voucher.getString("billstatus");
      // checkStatus is true for every status other than A, B or D, so only those three statuses
      // reach the later checks.
      if (checkStatus(status)) {
        addErrorMessage(entity,
            ResManager.loadKDString("暂存、提交或作废状态的凭证才允许删除。",
                "VoucherDeleteValidator_4", "fi-gl-opplugin", new Object[0]));
        continue;
      }
      if (voucher.getString("ischeck").equals("c")) {
        addErrorMessage(entity, ResManager.loadKDString("已复核的凭证不允许删除。",
            "VoucherDeleteValidator_5", "fi-gl-opplugin", new Object[0]));
        continue;
      }
      if (!mechanismDel) {
        long orgId = voucher.getLong("org_id");
        boolean isAllowDel;
        // On a cache miss the parameter is read for this org and stored, so later vouchers of the
        // same org reuse it.
        if (autoVouAllowDel.get(orgId) == null) {
          isAllowDel = SystemParamHelper.getBooleanParam("autovouallowdel", orgId, true);
          autoVouAllowDel.put(orgId, isAllowDel);
        } else {
          isAllowDel = autoVouAllowDel.get(orgId).booleanValue();
        }
        if (!isAllowDel && "4".equals(voucher.getString("sourcetype"))) {
          addMessage(entity,
              ResManager.loadKDString("机制凭证不允许手工删除。",
                  "VoucherDeleteValidator_6", "fi-gl-opplugin", new Object[0]),
              ErrorLevel.Error);
          continue;
        }
      }

      if (checkBalLog) {
        if (submittedVchId.contains(entity.getBillPkId())) {
          addMessage(entity,
              ResManager.loadKDString("凭证数据状态异常，操作失败。请联系管理员。",
                  "VoucherDeleteValidator_10", "fi-gl-opplugin", new Object[0]),
              ErrorLevel.Error);
          continue;
        }
      }

      // Reached only when every per-voucher check above passed; these collections feed the
      // batch-level checks that follow.
      tempVoucherIdList.add(id);
      orgIds.add(voucher.getLong("org_id"));
      bookDates.add(voucher.getDate("bookeddate"));
      tempVoucherIdDataEntityMap.put(id, entity);
    }

    // The reciprocal lookup is given only the vouchers that passed the first loop, so only those
    // can receive the write-off error below.
    Set<Long> reciIds = VoucherUtils.isReciprocal(tempVoucherIdList, orgIds, bookDates);
    for (ExtendedDataEntity entity : dataEntities) {
      DynamicObject voucher = entity.getDataEntity();

      if (reciIds.contains(voucher.getLong("id"))) {
        addErrorMessage(entity, ResManager.loadKDString("已核销的凭证不能删除。",
            "VoucherDeleteValidator_7", "fi-gl-opplugin", new Object[0]));
      }
    }
    // 移除已核销的凭证
    tempVoucherIdList.removeAll(reciIds);

    // 有勾稽通知单的凭证不允许删除
    Set<Long> noticeCheckedVoucherIdSet = NoticeUtils.getNoticeCheckedVoucherIdSet(tempVoucherIdList);
    // Ids come from tempVoucherIdList after the reciprocal ones were removed, so each one maps to
    // its entity in tempVoucherIdDataEntityMap.
    for(Long id :noticeCheckedVoucherIdSet ){
        addErrorMessage(tempVoucherIdDataEntityMap.get(id),
                ResManager.loadKDString("存在已勾稽通知单，凭证不允许删除。", "VoucherDeleteValidator_9", GLApp.instance.oppluginModule(), new Object[0]));
    }
    // businessIds holds every voucher in the batch, including ones already rejected above, so
    // these transaction errors can be added on top of earlier ones.
    if (!businessIds.isEmpty() && TccUtil.isDtxEnable()) {
      List<String> list = TxCheckUtil.loadUnfinishedTx("voucher", businessIds);
      if (list != null && list.size() > 0) {
        for (ExtendedDataEntity entity : dataEntities) {
          DynamicObject voucher = entity.getDataEntity();

          if (list.contains(voucher.getString("id"))) {
            addErrorMessage(entity, ResManager.loadKDString("分布式事务进行中，无法删除。",
                "VoucherDeleteValidator_8", "fi-gl-opplugin", new Object[0]));
          }
        }
      }

      // Also rejects vouchers whose linked source bills are still inside an unfinished distributed
      // transaction.
      checkDtxForBillId(businessIds);
    }

    Set<Long> voucherIds = Arrays.stream(dataEntities).map(entity -> entity.getDataEntity().getLong("id"))
            .collect(Collectors.toSet());
    if (!voucherIds.isEmpty()) {
      QFilter srcVoucherF = new QFilter("srcvoucherid", "in", voucherIds);
      // Any voucher that appears as srcvoucherid in gl_voucher_relation has a collaboration
      // relation and is rejected; matching uses each entity's getBillPkId.
      Set<Long> vchIDExistRelation = QueryServiceHelper
                        .query("gl_voucher_relation", "srcvoucherid", new QFilter[]{srcVoucherF}).stream()
              .mapToLong(relationDyo -> relationDyo.getLong("srcvoucherid"))
              .collect(HashSet::new, Set::add, AbstractCollection::addAll);
      Arrays.stream(dataEntities).filter(entity -> vchIDExistRelation.contains(entity.getBillPkId()))
              .forEach(entity -> addErrorMessage(entity,
                      ResManager.loadKDString("存在凭证协同关系，不允许删除。","VoucherDeleteValidator_12",
                              "fi-gl-opplugin", new Object[0])));
    }
  }

  /**
   * Groups the linked bills as bill type to bill id to voucher ids, asks TxCheckUtil for
   * unfinished transactions per bill type under the key dap_ plus the type, and rejects every
   * voucher linked to a returned bill. Example: voucher 5 is linked to bill 77 of type X; if the
   * lookup for dap_X returns 77, voucher 5 gets the error.
   */
  private void checkDtxForBillId(List<String> businessIds) {
    Map<String, Map<String, Set<String>>> billAndVchMap = new HashMap<>();
    // Business ids are voucher ids held as strings, so they are parsed back to longs for the
    // relation query.
    Set<Long> voucherIds =
        businessIds.stream().map(Long::parseLong).collect(Collectors.toSet());
    BillToVchRelationDto voucherRelations =
        getDAPService().getBillToVchRelationDtoByVchIDSet(voucherIds);
    for (BillToVchRelationDto.BillToVoucherRelation voucherRelation : voucherRelations) {
      Long voucherId = voucherRelation.getVoucherId();
      if (voucherId != 0) {// 跳过凭证id为0的关联
        billAndVchMap.computeIfAbsent(voucherRelation.getBillType(), billType -> new HashMap<>())
            .computeIfAbsent(String.valueOf(voucherRelation.getBillId()), billId -> new HashSet<>())
            .add(String.valueOf(voucherRelation.getVoucherId()));
      }
    }

    Map<String, List<String>> unfinishedIdMap = new HashMap<>();
    for (Map.Entry<String, Map<String, Set<String>>> entry : billAndVchMap.entrySet()) {
      List<String> billIds = TxCheckUtil.loadUnfinishedTx("dap_" + entry.getKey(),
          new ArrayList<>(entry.getValue().keySet()));
      // Bill types with no unfinished bills are left out, so an empty map means there is nothing
      // to report or log.
      if (null != billIds && !billIds.isEmpty()) {
        unfinishedIdMap.put(entry.getKey(), billIds);
      }
    }

    if (!unfinishedIdMap.isEmpty()) {
      Set<String> vchIds = new HashSet<>();
      for (Map.Entry<String, List<String>> entry : unfinishedIdMap.entrySet()) {
        for (String unfinishedId : entry.getValue()) {
          Map<String, Set<String>> billIdAndVchIds = billAndVchMap.get(entry.getKey());
          if (null != billIdAndVchIds) {
            vchIds.addAll(billIdAndVchIds.get(unfinishedId));
          }
        }
      }

      if (!vchIds.isEmpty()) {
        for (ExtendedDataEntity entity : dataEntities) {
          DynamicObject voucher = entity.getDataEntity();

          if (vchIds.contains(voucher.getString("id"))) {
            addErrorMessage(entity,
                ResManager.loadKDString("凭证关联的“单据ID”还在分布式事务中,禁止删除。",
                    "VoucherDeleteValidator_11", "fi-gl-opplugin", new Object[0]));
          }
        }
      }
      logger.info("BillIds in UnfinishedTx: {}", unfinishedIdMap);
    }
  }

  /* 是否不是暂存、提交或作废状态的凭证 */
  private boolean checkStatus(String status) {
    return !"B".equals(status) && !"A".equals(status) && !"D".equals(status);
  }

}
