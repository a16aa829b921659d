/*
 * Runs cash-flow presetting and save-validation totals over voucher entry rows in batches. Rows
 * arrive one at a time through processing. They collect in a PresetBatch until it refuses a row.
 * The collected batch is then worked through doCurrentBatchPreset, which fills each voucher head's
 * VoucherSaveValidatorParam and hands per-entry and per-voucher Object[] parameters to a
 * VoucherBatchProcessor. Calls must go create, then processing for every row, then endProcess
 * once. endProcess flushes the last batch and writes the voucher-to-cash-flow-item map held by the
 * VoucherPresetParm.
 */
package kd.fi.gl.voucher.preset;

import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.ai.PresetCashItemUtil;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.voucher.TempVoucherCFService;
import kd.fi.bd.util.TimerFactory;
import kd.fi.gl.assistitem.CashFLowItemFlexValueGetter;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.interfaces.service.cf.ICashFlowFlexService;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.VoucherSaveValidatorParam;
import kd.fi.gl.voucher.dtxservice.VoucherPresetParm;

public class BatchPresetProcessor {

	private TimerFactory.Timer timer;

	private CashFLowItemFlexValueGetter cashFLowItemFlexValueGetter;
	private VoucherBatchProcessor voucherBatchProcessor;

	private PresetBatch batch;

	/**
	 * Queried once in create; when false, no preset parameters are built and doCurrentBatchPreset
	 * uses an empty item map.
	 */
	private boolean existsPresetItem;

	private VoucherPresetParm param;

	private BatchPresetProcessor() {
	}

	/**
	 * The same batchSize sizes both the row batch and the voucher batch processor.
	 */
	protected static BatchPresetProcessor create(int batchSize, VoucherPresetParm param) {
		BatchPresetProcessor batchPresetProcessor = new BatchPresetProcessor();
		batchPresetProcessor.cashFLowItemFlexValueGetter = new CashFLowItemFlexValueGetter();
		batchPresetProcessor.voucherBatchProcessor = VoucherBatchProcessor.create(batchSize);
		batchPresetProcessor.batch = PresetBatch.create(batchSize);
		batchPresetProcessor.existsPresetItem = QueryServiceHelper.exists("gl_presetcashflowitem", null);
		batchPresetProcessor.timer = TimerFactory.getTimer(batchPresetProcessor.getClass());
		batchPresetProcessor.param = param;
		return batchPresetProcessor;
	}

	private ICashFlowFlexService getFlexService() {
		return GLServiceFactory.getService(ICashFlowFlexService.class);
	}

	/**
	 * Flushing happens before the rejected row is re-added to the emptied batch, so afterAddRow
	 * always records preset parameters in the batch that now holds the row.
	 */
	protected void processing(VoucherHead voucherHead, final Row row) {
		if (batch.nextVoucher(voucherHead)) {
			voucherBatchProcessor.processing();
		}

		if (!batch.tryAddRow(voucherHead, row)) {
			timer.time("BatchPresetProcessor_doCurrentBatchPreset start");
			doCurrentBatchPreset();
			timer.time("BatchPresetProcessor_doCurrentBatchPreset end");

			batch.reset();
			batch.addRow(row);
		}
		afterAddRow(row);
	}

	private void afterAddRow(final Row row) {

		if (existsPresetItem) {
			// A main status of "1" on a non-cash account builds both main and supplementary
			// parameters. Otherwise a supplementary status of "1" on a non-P&L account builds only
			// the supplementary one, because item1 of that tuple is null.
			if ("1".equals(row.getString("mainstatus")) && !GLUtil.isCashAcct(row)) {
				long entryId = row.getLong("entryid");
				buildPresetParam(row, false).ifPresent((Tuple<PresetCashFlowItemParam, PresetCashFlowItemParam> tuple) -> {
					batch.getParamTable().put(entryId, PresetType.MAIN, tuple.item1);
					batch.getParamTable().put(entryId, PresetType.SUPP, tuple.item2);
				});
			} else if ("1".equals(row.getString("suppstatus")) && !GLUtil.isPLAcct(row.getLong("entries.account.accounttype"))) {
				buildPresetParam(row, true).ifPresent((Tuple<PresetCashFlowItemParam, PresetCashFlowItemParam> tuple) -> {
					batch.getParamTable().put(row
							.getLong("entryid"), PresetType.SUPP, tuple.item2);
				});
			}
		}

	}

	/**
	 * uploadLastVoucher must run before the final preset pass so the last voucher's head is
	 * processed. The temp cash-flow table is written only after the processor's endProcess.
	 */
	protected void endProcess() {
		batch.uploadLastVoucher();
		doCurrentBatchPreset();
		voucherBatchProcessor.endProcess();
		TempVoucherCFService.updateOrInsert(param.getVoucherIds(), param.getvId2orgId(), param.getVoucher2Cashflow());
		batch.reset();
	}

	/**
	 * For each row it accumulates the voucher's validation totals into the shared
	 * VoucherSaveValidatorParam. It then chooses at most one entry parameter array, from a preset
	 * main item, a preset supplementary item, or a main flex value derived from the account.
	 */
	private void doCurrentBatchPreset() {
		Table<Long, PresetType, PresetCashFlowItemParam> paramTable = batch.getParamTable();
		Map<PresetCashFlowItemParam, DynamicObject> itemMap;
		if (existsPresetItem) {
			itemMap = loadPresetItem(paramTable);
		} else {
			itemMap = Collections.<PresetCashFlowItemParam, DynamicObject>emptyMap();
		}

		for (Row row : batch.getProcessRowList()) {
			// entry param: main item, main amount, main ori amount, supp item, supp amount, supp ori amount,
			// cf ori currency, main cf assgrp, entry id
			Object[] param = null;
			long id = row.getLong("id");
			VoucherHead voucherHead = batch.getProcessVoucherHeadMap().getOrDefault(id, null);
			// Rows whose voucher id is not in the processing map belong to the last voucher head.
			voucherHead = voucherHead == null ? batch.getLastVoucherHead() : voucherHead;
			final VoucherSaveValidatorParam cp = voucherHead.getVoucherSaveValidatorParam();
			long mainCfItemId = row.getLong("entries.maincfitem");
			long suppCfItemId = row.getLong("entries.suppcfitem");

			long mainCfAssgrpId = row.getLong("entries.maincfassgrp");
			boolean enableCFOriCurrency = voucherHead.enableCFOriCurrency();
			long cfOriCurrencyId = row.getLong("entries.maincfcurrency");
			long currencyId = row.getLong("entries.currency");
			// With original-currency cash flow enabled and no currency on the entry, the entry's
			// own currency is used.
			if (enableCFOriCurrency && cfOriCurrencyId == 0) {
				cfOriCurrencyId = currencyId;
			}

			long entryId = row.getLong("entryid");
			long accountTypeId = row.getLong("entries.account.accounttype");
			String accountAssgrpValue = row.getString("entries.assgrp.value");
			BigDecimal mainCfAmount = row.getBigDecimal("entries.maincfamount");
			BigDecimal suppCfAmount = row.getBigDecimal("entries.suppcfamount");
			BigDecimal mainCfAmountOri = row.getBigDecimal("entries.maincforiamount");
			BigDecimal suppCfAmountOri = row.getBigDecimal("entries.suppcforiamount");

			BigDecimal debitLoc = row.getBigDecimal("entries.debitlocal");
			BigDecimal creditLoc = row.getBigDecimal("entries.creditlocal");

			BigDecimal debitOri = row.getBigDecimal("entries.debitori");
			BigDecimal creditOri = row.getBigDecimal("entries.creditori");
			String mainStatus = row.getString("mainstatus");
			String suppStatus = row.getString("suppstatus");
			boolean existsMainCfItem = mainCfItemId > 0;
			boolean existsMainCfAssgrp = mainCfAssgrpId > 0;
			// True when a main item is set but its assist group is missing. The preset branches
			// clear it once they supply the group.
			boolean needSetMainCfFlexValue = existsMainCfItem && !existsMainCfAssgrp;
			// Debit and credit totals are added before the budget check, so budget rows count here
			// but nowhere else.
			cp.getTotal()[0] = cp.getTotal()[0].add(debitLoc);
			cp.getTotal()[1] = cp.getTotal()[1].add(creditLoc);
			boolean isCash = GLUtil.isCashAcct(row);
			boolean isPLAcct = GLUtil.isPLAcct(accountTypeId);
			boolean isBudget = AccountType.isBudgetType(accountTypeId);
			if (isBudget) {
				continue;
			}

			// Cash rows add debit minus credit to the cash total, so debit 100 and credit 0 adds
			// 100. They then skip all cash-flow parameters.
			if (isCash) {
				if (!cp.isHashCash()) {
					cp.setHashCash(true);
				}
				cp.setCashtotalamt(cp.getCashtotalamt().add(debitLoc).subtract(creditLoc));
				cp.accumulate(cp.getOriCashAccountDebitTotal(), debitOri.subtract(creditOri), currencyId);
				continue;
			} else {
				if (!cp.isNotC_NotPL() && !isPLAcct) {
					cp.setNotC_NotPL(true);
				}
			}

			if (!cp.isHasPL() && isPLAcct) {
				cp.setHasPL(true);
			}

			// Amounts already on the entry count toward the main cash-flow totals. For P&L
			// accounts this also flags that a P&L row carries a main item.
			if (mainCfItemId != 0) {
				DynamicObject mainItem = BusinessDataServiceHelper.loadSingleFromCache(mainCfItemId, "gl_cashflowitem");
				sumMainCfAmt(cp, mainItem, mainCfAmount, mainCfAmountOri, cfOriCurrencyId);
				if (isPLAcct && !cp.isPlMainCf()) {
					cp.setPlMainCf(true);
				}
			}

			if (suppCfItemId != 0) {
				if (!cp.isHasSuppCf()) {
					cp.setHasSuppCf(true);
				}
				cp.getCashAmt()[2] = cp.getCashAmt()[2].add(suppCfAmount);
				cp.accumulate(cp.getOriDesignatedSuppAmt(), suppCfAmountOri, cfOriCurrencyId);
			}

			// Looked up per row for the voucher's organisation and decides whether the flex value
			// is derived from the account's assist group.
			boolean autoSetCfAssGrp = getFlexService().isGetFromAccountFlexValueEnable(voucherHead.getOrgId());
			if (existsPresetItem) {
				PresetCashFlowItemParam mainParam = paramTable.get(entryId, PresetType.MAIN);
				PresetCashFlowItemParam suppParam = paramTable.get(entryId, PresetType.SUPP);
				DynamicObject mainItem = (mainParam == null) ? null : itemMap.get(mainParam);
				DynamicObject suppItem = (suppParam == null) ? null : itemMap.get(suppParam);
				// A preset main item wins: setMainCF refills the amounts from debit and credit. It
				// returns true for any non-null item, so the flex value is then taken from the
				// account.
				if (mainItem != null) {
					param = new Object[] { 0L, BigDecimal.ZERO, BigDecimal.ZERO, 0L, BigDecimal.ZERO, BigDecimal.ZERO, 0L, 0L, 0L };
					boolean flag = setMainCF(mainItem, suppItem, row, param, this.param.getVoucher2Cashflow(), enableCFOriCurrency);
					if (flag) {
						if (autoSetCfAssGrp) {
							param[7] = cashFLowItemFlexValueGetter.getFromAccountFlexValueJson(
									new FlexValueJson(row.getString("entries.assgrp.value")), Long.parseLong(param[0].toString()), voucherHead.getOrgId());
						}

						needSetMainCfFlexValue = false;
					}
					// param[6] stays 0 unless original-currency cash flow is enabled.
					sumMainCfAmt(cp, mainItem, (BigDecimal) param[1], (BigDecimal) param[2], (Long) param[6]);
					// param[4] and param[5] remain zero unless setMainCF's P&L and deal-activity
					// rules set a supplementary amount.
					if (suppItem != null) {
						cp.getCashAmt()[2] = cp.getCashAmt()[2].add((BigDecimal) param[4]);
						cp.accumulate(cp.getOriDesignatedSuppAmt(), (BigDecimal) param[5], cfOriCurrencyId);
						cp.setHasSuppCf(true);
					}
				} else if (suppItem != null) {
					// Applies only when the row is not P&L, has main status "0" and supplementary
					// status "1", "2" or "3". The supplementary amount is credit minus debit, so
					// debit 50 gives -50.
					if (!isPLAcct && "0".equals(mainStatus) && ("1".equals(suppStatus) || "2".equals(suppStatus) || "3".equals(suppStatus))) {
						param = new Object[] { 0L, BigDecimal.ZERO, BigDecimal.ZERO, 0L, BigDecimal.ZERO, BigDecimal.ZERO, 0L, 0L, 0L };
						param[0] = mainCfItemId;
						param[1] = mainCfAmount;
						param[2] = mainCfAmountOri;
						param[3] = suppItem.getLong("id");
						param[4] = creditLoc.subtract(debitLoc);
						if (enableCFOriCurrency) {
							param[5] = creditOri.subtract(debitOri);
						}
						param[6] = cfOriCurrencyId;
						if (mainCfItemId != 0)
							this.param.getVoucher2Cashflow().get(row.getLong("id")).add(mainCfItemId);
						this.param.getVoucher2Cashflow().get(row.getLong("id")).add(suppItem.getLong("id"));

						// The entry keeps its existing assist group unless one must be derived and
						// derivation is enabled.
						if (!needSetMainCfFlexValue || !autoSetCfAssGrp) {
							param[7] = mainCfAssgrpId;
						} else {
							param[7] = cashFLowItemFlexValueGetter.getFromAccountFlexValueJson(new FlexValueJson(accountAssgrpValue), mainCfItemId,
									voucherHead.getOrgId());
						}

						param[8] = entryId;
						needSetMainCfFlexValue = false;
						cp.getCashAmt()[2] = cp.getCashAmt()[2].add((BigDecimal) param[4]);
						cp.accumulate(cp.getOriDesignatedSuppAmt(), (BigDecimal) param[5], cfOriCurrencyId);
						cp.setHasSuppCf(true);
					}
				}
			}

			// This is reached with no preset result. A main item without an assist group gets one
			// derived from the account, and a parameter is built only if the derived id is
			// positive.
			if (needSetMainCfFlexValue && autoSetCfAssGrp) {
				long cashFlowFlexValueId = cashFLowItemFlexValueGetter.getFromAccountFlexValueJson(new FlexValueJson(accountAssgrpValue), mainCfItemId,
						voucherHead.getOrgId());
				if (cashFlowFlexValueId > 0) {
					param = new Object[] { 0L, BigDecimal.ZERO, BigDecimal.ZERO, 0L, BigDecimal.ZERO, BigDecimal.ZERO, 0L, 0L, 0L };
					param[0] = mainCfItemId;
					param[1] = mainCfAmount;
					param[2] = mainCfAmountOri;
					param[3] = suppCfItemId;
					param[4] = suppCfAmount;
					param[5] = suppCfAmountOri;
					param[6] = cfOriCurrencyId;
					param[7] = cashFlowFlexValueId;
					param[8] = entryId;
				}
			}

			// P&L rows add credit minus debit to net profit, so credit 200 and debit 50 adds 150.
			if (isPLAcct) {
				cp.getCashAmt()[1] = cp.getCashAmt()[1].add(creditLoc).subtract(debitLoc);
				cp.accumulate(cp.getOriNetProfit(), creditOri.subtract(debitOri), currencyId);
			}

			if (param != null) {
				voucherBatchProcessor.addEntryParam(id, param);
			}
		}

		// Voucher parameters are built after all rows, so each uses totals already complete for
		// this batch.
		Collection<VoucherHead> voucherHeads = batch.getProcessVoucherHeadMap().values();
		for (VoucherHead voucherHead : voucherHeads) {
			Object[] param = buildVoucherParam(voucherHead);
			voucherBatchProcessor.addVoucherParam(voucherHead.getId(), param);
		}
	}

	/**
	 * The main amount is credit minus debit, negated for direction "o". Debit 100 gives -100 for
	 * an inflow item and 100 for "o". Supplementary amounts are set only for a P&L row with a
	 * non-deal-activity item (debit minus credit) or a non-P&L row with a deal-activity item
	 * (credit minus debit). voucher2CfItem must already hold a set for the row's voucher id.
	 */
	private boolean setMainCF(DynamicObject cfItem, DynamicObject suppItem, Row row, Object[] param, Map<Long, Set<Long>> voucher2CfItem,
			boolean enableCFOriCurrency) {
		if (cfItem != null) {
			BigDecimal dc = BigDecimal.ONE;
			if ("o".equals(cfItem.getString("direction"))) {
				dc = dc.negate();
			}
			param[0] = cfItem.getLong("id");
			param[1] = row.getBigDecimal("entries.creditlocal").subtract(row.getBigDecimal("entries.debitlocal")).multiply(dc);
			if (enableCFOriCurrency) {
				param[2] = row.getBigDecimal("entries.creditori").subtract(row.getBigDecimal("entries.debitori")).multiply(dc);
			}

			voucher2CfItem.get(row.getLong("id")).add(cfItem.getLong("id"));
			if (suppItem != null) {
				boolean isdealactivity = cfItem.getBoolean("isdealactivity");
				boolean isPL = GLUtil.isPLAcct(row.getLong("entries.account.accounttype"));
				if (isPL && !isdealactivity) {
					param[3] = suppItem.getLong("id");
					param[4] = row.getBigDecimal("entries.debitlocal").subtract(row.getBigDecimal("entries.creditlocal"));
					if (enableCFOriCurrency) {
						param[5] = row.getBigDecimal("entries.debitori").subtract(row.getBigDecimal("entries.creditori"));
					}
					voucher2CfItem.get(row.getLong("id")).add(suppItem.getLong("id"));
				} else if (!isPL && isdealactivity) {
					param[3] = suppItem.getLong("id");
					param[4] = row.getBigDecimal("entries.creditlocal").subtract(row.getBigDecimal("entries.debitlocal"));
					if (enableCFOriCurrency) {
						param[5] = row.getBigDecimal("entries.creditori").subtract(row.getBigDecimal("entries.debitori"));
					}
					voucher2CfItem.get(row.getLong("id")).add(suppItem.getLong("id"));
				}
			}

			if (enableCFOriCurrency) {
				param[6] = row.getLong("entries.currency");
			}

			param[8] = row.getLong("entryid");
			return true;
		}

		return false;
	}

	/**
	 * Outflow items ("o") subtract from the total used and inflow items add to it. Deal-activity
	 * items move cashAmt[0] and the activity amounts the same way.
	 */
	private void sumMainCfAmt(VoucherSaveValidatorParam cp, DynamicObject mainItem, BigDecimal mainCFAmt, BigDecimal mainCfAmountOri,
			long cfOriCurrencyId) {
		if (mainItem != null) {
			if (!cp.isHashMainCf()) {
				cp.setHashMainCf(true);
			}
			boolean in = true;
			if ("o".equals(mainItem.getString("direction"))) {
				cp.setCashtotalused(cp.getCashtotalused().subtract(mainCFAmt));
				cp.accumulate(cp.getOriDesignatedMainAmt(), mainCfAmountOri.negate(), cfOriCurrencyId);
				in = false;
			} else {
				cp.setCashtotalused(cp.getCashtotalused().add(mainCFAmt));
				cp.accumulate(cp.getOriDesignatedMainAmt(), mainCfAmountOri, cfOriCurrencyId);
			}
			boolean isDealactivity = mainItem.getBoolean("isdealactivity");
			if (isDealactivity) {
				cp.getCashAmt()[0] = in ? cp.getCashAmt()[0].add(mainCFAmt) : cp.getCashAmt()[0].subtract(mainCFAmt);
				cp.accumulate(cp.getOriAmtOnActivities(), in ? mainCfAmountOri : mainCfAmountOri.negate(), cfOriCurrencyId);
			}
		}
	}

	/**
	 * A blank account long number yields no parameter. The tags "1" and "3" separate the main
	 * request from the supplementary one.
	 */
	private Optional<Tuple<PresetCashFlowItemParam, PresetCashFlowItemParam>> buildPresetParam(Row row, boolean onlySupp) {
		long accId = row.getLong("entries.account");
		String accLongNum = row.getString("entries.account.longnumber");
		if (StringUtils.isBlank(accLongNum)) {
			return Optional.empty();
		}
		long assGrpId = row.getLong("entries.assgrp");
		String assGrpVal = row.getString("entries.assgrp.value");
		String dc = row.getString("entries.entrydc");
		return onlySupp ? Optional.of(Tuple.create(null, PresetCashFlowItemParam.create(accId, accLongNum, assGrpId, assGrpVal, dc, "3")))
				: Optional.of(Tuple.create(PresetCashFlowItemParam.create(accId, accLongNum, assGrpId, assGrpVal, dc, "1"),
						PresetCashFlowItemParam.create(accId, accLongNum, assGrpId, assGrpVal, dc, "3")));
	}

	/**
	 * Duplicate and null parameters are dropped before one lookup scoped to the batch group's
	 * organisation, account table and period. Ids whose item fails to load are left out, so the
	 * later get returns null for them.
	 */
	private Map<PresetCashFlowItemParam, DynamicObject> loadPresetItem(Table<Long, PresetType, PresetCashFlowItemParam> entryParamTable) {
		List<PresetCashFlowItemParam> paramList = entryParamTable.values().stream().filter(Objects::nonNull).distinct().collect(Collectors.toList());
		Map<PresetCashFlowItemParam, Long> presetCashFlowItemIdMap = PresetCashItemUtil.batchGetCashFlowItemIds(paramList, batch.getBatchGroup().getOrgId(),
				batch.getBatchGroup().getAccTabId(), batch.getBatchGroup().getPeriodId());
		Map<Object, DynamicObject> itemIdDynMap = BusinessDataServiceHelper.loadFromCache(presetCashFlowItemIdMap.values().toArray(), "gl_cashflowitem");
		Map<PresetCashFlowItemParam, DynamicObject> result = new HashMap<>(presetCashFlowItemIdMap.size());
		for (Map.Entry<PresetCashFlowItemParam, Long> entry : presetCashFlowItemIdMap.entrySet()) {
			DynamicObject value = itemIdDynMap.get(entry.getValue());
			if (value != null) {
				result.put(entry.getKey(), value);
			}
		}
		return result;
	}

	/**
	 * Produces the two cash-flow status values from the voucher's accumulated totals, followed by
	 * the voucher id.
	 */
	private Object[] buildVoucherParam(VoucherHead voucherHead) {
		Tuple<String, String> cashflowStatusTuple = CashFlowItemHelper.getCFStatus(voucherHead.getVoucherSaveValidatorParam());
		Object[] param = { cashflowStatusTuple.item1, cashflowStatusTuple.item2, voucherHead.getId() };
		return param;
	}
}
