/*
 * Builds cash flow log records from a stream of voucher entry rows and batch-inserts them into
 * t_gl_cashflow_log. addCashflowLog takes one row at a time, and rows of one voucher must arrive
 * one after another: a change of voucher id triggers handleLogList for the voucher gathered so far
 * and then resets the per-voucher state. Within a voucher, main, supplementary and profit item
 * records go into tempLogList, while cash account entries are only tallied by debit and credit.
 * handleLogList then sets every key's direction from those tallies, splits the cash entries, and
 * merges everything into the caller's list, which storeCashflowLog writes once it passes 2000
 * entries. The last voucher is only handled when the caller invokes handleLogList and
 * storeCashflowLog itself.
 */
package kd.fi.gl.voucher.ballog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.balcal.CashflowAmt;
import kd.fi.gl.balcal.CashflowLog;
import kd.fi.gl.balcal.CashflowLogKey;
import kd.fi.gl.balcal.Key;
import kd.fi.gl.balcal.Log;
import kd.fi.gl.balcal.LogList;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.comassist.ComassistContext;
import kd.fi.gl.comassist.ComassistMidTransterModel;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.enums.CashStatusType;
import kd.fi.gl.interfaces.service.cf.ICashFlowOriginalCurrencyService;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.voucher.util.BookKey;

public class CashflowLogCal {
	/**
	 * ThreadCache key for the per-org profit item map; getProfitItem uses the same literal
	 * directly.
	 */
	private static final String VCH_CASH_PROFITITEM = "vch_cash_profititem";
	/**
	 * "#" is replaced by one fcomassistNid column per common assist key and "@" by the same number
	 * of ",?" placeholders in getInsertCashLogSql, giving 20 + N columns and 20 + N placeholders.
	 */
	private static final String insertCashLogSql = ("INSERT INTO t_gl_cashflow_log("
			+ "FID,FCREATETIME,FVOUCHERID,FORGID,FBOOKTYPEID,FPERIODID,FVCHENTRYID,FCFITEMID,FCURRENCYID,FORICURRENCYID,FASSGRPID,FACCOUNTID,FTYPE,FDC,FBOOKEDDATE,"
			+ "#FAMOUNT,FAMOUNTFOR,FCOUNT,FOPERATION,FCALCULATED) VALUES " + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?@)");
	/**
	 * The size above which handleLogList stores and clears the accumulated list.
	 */
	private static final int MAX_LOG_ITEM_SIZE = 2000;

	/**
	 * -1 means no row has been seen yet, so the first row never triggers handleLogList.
	 */
	private long voucherId = -1L;
	/**
	 * Logs of the current voucher only; handleLogList merges them into the caller's list, and
	 * resetVarData then empties them.
	 */
	LogList tempLogList = new LogList();
	/**
	 * Set once any entry of the current voucher is a cash or profit and loss account; when it
	 * stays false, handleLogList sets the account id of every key to 0.
	 */
	private boolean hasCashOrPLAcct = false;
	// 现金科目借方分录及金额
	private List<Tuple<CashflowLogKey, CashflowAmt>> cashDebitInfo = new ArrayList<>(8);
	/**
	 * Cash account credit entries of the current voucher, kept in row order, because
	 * calCashAcctLog offsets against them in that order.
	 */
	private List<Tuple<CashflowLogKey, CashflowAmt>> cashCreditInfo = new ArrayList<>(8);
	private BigDecimal cashDebitTotalAmt = BigDecimal.ZERO;
	private BigDecimal cashCreditTotalAmt = BigDecimal.ZERO;
	/**
	 * Per original currency id, the sum of original amounts on cash debit entries; calCashAcctLog
	 * consumes these values in place.
	 */
	private Map<Long, BigDecimal> cashDebitTotalAmtForMap = new HashMap<>(4);
	private Map<Long, BigDecimal> cashCreditTotalAmtForMap = new HashMap<>(4);
	/**
	 * Lazily filled by batchLoadCfItem and never cleared by resetVarData, so it lives as long as
	 * the instance.
	 */
	private Map<Long, DynamicObject> cfItemMapCache;

	/**
	 * negate of -1 makes createCashLog negate each record and sets the key count to -1;
	 * deductInfos and deductAmountFor only replace amounts for non-cash entries without a main
	 * item when negate is -1.
	 */
	public void addCashflowLog(final int negate, LogList cashFlowLogList, final Row row, final long acctTableId,
			String voucherAction, final ComassistContext context, Map<Long, BigDecimal> deductInfos,
			BigDecimal deductAmountFor) {
		// Budget-type accounts produce no cash flow records and do not mark the voucher as having
		// cash accounts.
		if (this.isBudgetAcct(row)) {
			return;
		}

		// A new voucher id closes the previous voucher: its records get their direction and are
		// merged before the state is cleared.
		if ((this.voucherId != -1L) && (this.voucherId != row.getLong("id"))) {
			handleLogList(cashFlowLogList, this, negate, voucherAction);

			resetVarData();
		}

		voucherId = row.getLong("id");

		Long entryId = row.getLong("entries.id");
		String mainstatus = row.getString("mainstatus");
		String suppstatus = row.getString("suppstatus");
		boolean iscash = GLUtil.isCashAcct(row);

		Long orgId = row.getLong("org");
		Long bookTypeId = row.getLong("booktype");

		// Cash entries are only tallied here; their records are made later in calCashAcctLog, once
		// all of the voucher's cash entries are known.
		if (iscash) {
			this.addCashInfo(row, orgId, bookTypeId, context);
		}

		boolean isPl = GLUtil.isPLAcct(row.getLong("entries.account.accounttype"));
		// Main status "3" uses the main item when one is filled in, and otherwise falls back to
		// the supplementary item alone.
		if ("3".equals(mainstatus)) {
			Long mainCFId = row.getLong("maincfitem");
			Long suppCFId = row.getLong("suppcfitem");
			if (mainCFId > 0L) { // 填了主要项目。
				BigDecimal mainAmt = row.getBigDecimal("maincfamount");
				BigDecimal mainAmtFor = row.getBigDecimal("maincforiamount");
				this.addMaincfLog(negate, row, context.getComassistTable(orgId, bookTypeId), mainAmt, mainAmtFor);

				dealSuppCashLog(negate, row, context.getComassistTable(orgId, bookTypeId), mainCFId,
						mainAmt, mainAmtFor, iscash, isPl);
			} else if (suppCFId > 0L) {

				this.addSuppLog(negate, row, context.getComassistTable(orgId, bookTypeId),
						row.getBigDecimal("suppcfamount"), row.getBigDecimal("suppcforiamount"));
			}

		} else if (("2".equals(mainstatus)) || ("1".equals(mainstatus))) {
			Long mainCFId = row.getLong("maincfitem");
			if (mainCFId > 0L) {
				BigDecimal mainAmt = row.getBigDecimal("maincfamount");
				BigDecimal mainAmtFor = row.getBigDecimal("maincforiamount");
				this.addMaincfLog(negate, row, context.getComassistTable(orgId, bookTypeId), mainAmt, mainAmtFor);
				dealSuppCashLog(negate, row, context.getComassistTable(orgId, bookTypeId), mainCFId,
						mainAmt, mainAmtFor, iscash, isPl);
			} else if (!iscash) { // 非现金科目
				// Without a main item, a non-cash entry contributes its net credit minus debit,
				// for example credit 0 and debit 120 gives -120.
				BigDecimal mainAmt = row.getBigDecimal("creditlocal").subtract(row.getBigDecimal("debitlocal"));
				BigDecimal mainAmtFor = row.getBigDecimal("creditori").subtract(row.getBigDecimal("debitori"));
				if ((negate == -1) && (deductInfos != null)) {
					// A non-zero deduction recorded for this entry id replaces the local amount; a
					// zero or missing one keeps the net amount.
					BigDecimal deductAmt = deductInfos.get(entryId);
					if ((deductAmt != null) && (deductAmt.compareTo(BigDecimal.ZERO) != 0)) {
						mainAmt = deductAmt;
					}
					if ((deductAmountFor != null) && (deductAmountFor.compareTo(BigDecimal.ZERO) != 0)) {
						mainAmtFor = deductAmountFor;
					}
				}
				this.addMaincfLog(negate, row, context.getComassistTable(orgId, bookTypeId), mainAmt, mainAmtFor);
			}

		} else if ((!iscash) && ("3".equals(suppstatus))) {
			Long suppCFId = row.getLong("suppcfitem");
			if (suppCFId > 0L) {
				addSuppLog(negate, row, context.getComassistTable(orgId, bookTypeId), row.getBigDecimal("suppcfamount"),
						row.getBigDecimal("suppcforiamount"));
			}
		} else if ((!iscash) && (!"0".equals(suppstatus)) && (!isPl)) {
			addSuppLog(negate, row, context.getComassistTable(orgId, bookTypeId),
					row.getBigDecimal("creditlocal").subtract(row.getBigDecimal("debitlocal")),
					row.getBigDecimal("creditori").subtract(row.getBigDecimal("debitori")));
		}

		// Profit records are skipped for vouchers whose sourcetype is "1", so that voucher type
		// never gets a PROFIT record.
		boolean isProfitVch = "1".equals(row.getString("sourcetype"));

		if ((!isProfitVch) && (isPl)) { // 损益科目，但不是结转类凭证
			BigDecimal profitAmt = row.getBigDecimal("creditlocal").subtract(row.getBigDecimal("debitlocal"));
			BigDecimal profitAmtFor = row.getBigDecimal("creditori").subtract(row.getBigDecimal("debitori"));

			addProfitCashflowLog(row, negate, profitAmt, profitAmtFor, acctTableId, context);
		}

		if ((iscash) || (isPl)) {
			this.hasCashOrPLAcct = true;
		}
	}

	private boolean isBudgetAcct(Row row) {
		return AccountType.isBudgetProp(row.getString("entries.account.accounttype.accounttype"));
	}

	/**
	 * When no supplementary item is filled in, the main item's attributes decide whether a
	 * supplementary record is derived from the main amount.
	 */
	private void dealSuppCashLog(int negate, Row row, ComassistMidTransterModel table, long mainCFId, BigDecimal mainAmt,
			BigDecimal mainAmtFor, boolean iscash, boolean isPl) {
		long suppCfId = row.getLong("suppcfitem");
		if (suppCfId > 0L) {
			addSuppLog(negate, row, table, row.getBigDecimal("suppcfamount"), row.getBigDecimal("suppcforiamount"));
		} else {
			// Looks up the main item among all cash flow items loaded once per instance.
			DynamicObject mainItem = batchLoadCfItem().get(mainCFId);
			if ((!iscash) && (!isPl) && mainItem.getBoolean("isdealactivity")) {
				// Outflow items ("o") flip the sign, so a main amount of 50 becomes a
				// supplementary amount of -50.
				if ("o".equals(mainItem.getString("direction"))) { // 支出
					mainAmt = mainAmt.negate();
					mainAmtFor = mainAmtFor.negate();
				}
				addSuppLog(negate, row, table, mainAmt, mainAmtFor);
			} else if ((isPl) && (!mainItem.getBoolean("isdealactivity"))) {
				// Profit and loss entries use debit minus credit here, the opposite sign of the
				// credit minus debit used elsewhere in addCashflowLog.
				addSuppLog(negate, row, table, row.getBigDecimal("debitlocal").subtract(row.getBigDecimal("creditlocal")),
						row.getBigDecimal("debitori").subtract(row.getBigDecimal("creditori")));
			}
		}
	}

	/**
	 * Asks the original-currency service per org, book type and period; when it is off, records
	 * carry zero original-currency amounts.
	 */
	private boolean cfOriEnable(final Row row) {
		final ICashFlowOriginalCurrencyService cfOriginalCurrencyService = (ICashFlowOriginalCurrencyService) GLServiceFactory
				.getService(ICashFlowOriginalCurrencyService.class);
		return cfOriginalCurrencyService.enableState(row.getLong("org"), row.getLong("booktype"), row.getLong("period"));
	}

	/**
	 * The key count is set to mulFactor, and the amounts are negated together with it by
	 * createCashLog.
	 */
	private void addMaincfLog(int mulFactor, Row row, ComassistMidTransterModel model, BigDecimal amount,
			BigDecimal amountFor) {
		CashflowLogKey maincfKey = createMainCfKey(mulFactor, row, model);
		boolean cfOriEnable = cfOriEnable(row);
		CashflowLog mainFlowLog = this.createCashLog(mulFactor, amount, cfOriEnable ? amountFor : BigDecimal.ZERO);
		this.tempLogList.add(maincfKey, mainFlowLog);

	}

	private void addSuppLog(int mulFactor, Row row, ComassistMidTransterModel table, BigDecimal amount,
			BigDecimal amountFor) {
		CashflowLogKey suppFlowKey = createSuppCfKey(mulFactor, row, table);

		boolean cfOriEnable = cfOriEnable(row);
		CashflowLog suppFlowLog = createCashLog(mulFactor, amount, cfOriEnable ? amountFor : BigDecimal.ZERO);
		tempLogList.add(suppFlowKey, suppFlowLog);
	}

	/**
	 * The key has zero item and assist group ids and CASHITEM status; its direction is set later
	 * by addCashAcctLog.
	 */
	private void addCashInfo(Row row, long orgId, long bookTypeId, ComassistContext context) {
		CashflowLogKey cashflowLogKey = new CashflowLogKey(row, 0L, 0L, context.getComassistTable(orgId, bookTypeId),
				CashStatusType.CASHITEM.getValue());

		BigDecimal debit = row.getBigDecimal("debitlocal");
		BigDecimal debitOri = row.getBigDecimal("debitori");

		long oriCurrencyId = cashflowLogKey.getOriCurrencyId();
		// A zero local debit puts the entry on the credit side, even if its credit is also zero.
		if (debit.compareTo(BigDecimal.ZERO) != 0) {
			this.cashDebitTotalAmt = this.cashDebitTotalAmt.add(debit);
			BigDecimal cashDebitTotalAmtFor = this.cashDebitTotalAmtForMap.getOrDefault(oriCurrencyId,
					BigDecimal.ZERO);
			cashDebitTotalAmtFor = cashDebitTotalAmtFor.add(debitOri);
			this.cashDebitTotalAmtForMap.put(oriCurrencyId, cashDebitTotalAmtFor);

			this.cashDebitInfo.add(new Tuple(cashflowLogKey,
					new CashflowAmt(row.getBigDecimal("debitlocal"), row.getBigDecimal("debitori"))));
		} else {
			BigDecimal credit = row.getBigDecimal("creditlocal");
			this.cashCreditTotalAmt = this.cashCreditTotalAmt.add(credit);
			BigDecimal creditOri = row.getBigDecimal("creditori");
			BigDecimal cashCreditTotalAmtFor = this.cashCreditTotalAmtForMap.getOrDefault(oriCurrencyId,
					BigDecimal.ZERO);
			cashCreditTotalAmtFor = cashCreditTotalAmtFor.add(creditOri);
			this.cashCreditTotalAmtForMap.put(oriCurrencyId, cashCreditTotalAmtFor);

			this.cashCreditInfo.add(new Tuple(cashflowLogKey, new CashflowAmt(credit, creditOri)));
		}
	}

	/**
	 * Clears only per-voucher state; voucherId and cfItemMapCache are kept.
	 */
	private void resetVarData() {
		this.cashDebitInfo.clear();
		this.cashCreditInfo.clear();
		this.tempLogList.clear();

		this.cashDebitTotalAmt = BigDecimal.ZERO;
		this.cashCreditTotalAmt = BigDecimal.ZERO;
		this.cashDebitTotalAmtForMap.clear();
		this.cashCreditTotalAmtForMap.clear();
		this.hasCashOrPLAcct = false;
	}

	/*
	 * 按现金科目借贷合计确定当前凭证流量明细的方向，并汇总到结果列表；超过上限时落库。
	 */
	public void handleLogList(LogList cashFlowLogList, CashflowLogCal logCal, int negate, String voucherAction) {
		// Reads the totals from logCal but changes this.tempLogList, so addCashflowLog passes this
		// as logCal.
		if (!this.hasCashOrPLAcct) {
			this.tempLogList.getData().forEach((k, v) -> ((CashflowLogKey) k).setAccountId(0L));
		}

		// With cash on both sides, calCashAcctLog nets them; with cash on one side only, every
		// record takes that side's direction, and a voucher without cash entries defaults to "1".
		if ((logCal.cashDebitTotalAmt.compareTo(BigDecimal.ZERO) != 0)
				&& (logCal.cashCreditTotalAmt.compareTo(BigDecimal.ZERO) != 0)) {
			calCashAcctLog(logCal, negate);
		} else if (logCal.cashCreditTotalAmt.compareTo(BigDecimal.ZERO) != 0) {
			this.tempLogList.getData().forEach((k, v) -> ((CashflowLogKey) k).setDc("-1"));
		} else {
			this.tempLogList.getData().forEach((k, v) -> ((CashflowLogKey) k).setDc("1"));
		}

		cashFlowLogList.add(this.tempLogList);
		// Size is checked after the merge, so at the threshold the whole list, including this
		// voucher, is written and then cleared.
		if (cashFlowLogList.size() > MAX_LOG_ITEM_SIZE) {
			storeCashflowLog(cashFlowLogList, voucherAction);
			cashFlowLogList.clear();
		}
	}

	/**
	 * Nets debit and credit cash totals: the smaller side is offset against entries of the larger
	 * side in row order, the offset part is recorded with the opposite direction, and every entry
	 * of the smaller side is recorded in full. For example, debits 100 and 50 against a credit of
	 * 80 give a debit record of 80 with "-1" and a credit record of 80 with "1".
	 */
	private void calCashAcctLog(CashflowLogCal logCal, int mulFactor) {
		long oriCurrencyId;
		BigDecimal amt = logCal.cashDebitTotalAmt.subtract(logCal.cashCreditTotalAmt);

		// Only a net debit takes this branch; equal totals fall to the else branch, where all
		// records get "-1".
		if (amt.compareTo(BigDecimal.ZERO) > 0) {
			this.tempLogList.getData().forEach((k, v) -> ((CashflowLogKey) k).setDc("1"));
			BigDecimal difAmt = logCal.cashCreditTotalAmt;

			for (Tuple<CashflowLogKey, CashflowAmt> tuple : logCal.cashDebitInfo) {
				oriCurrencyId = tuple.item1.getOriCurrencyId();

				BigDecimal difAmtFor = logCal.cashCreditTotalAmtForMap.getOrDefault(oriCurrencyId,
						BigDecimal.ZERO);
				// Once the remaining offset fits within this entry, the rest goes here and the
				// loop stops, so later debit entries get no record.
				if (difAmt.compareTo(tuple.item2.getAmount()) <= 0) {
					addCashAcctLog(mulFactor, tuple.item1, difAmt, difAmtFor, "-1");
					break;
				}
				addCashAcctLog(mulFactor, tuple.item1, tuple.item2.getAmount(),
						tuple.item2.getAmountFor(), "-1");

				difAmt = difAmt.subtract(tuple.item2.getAmount());
				difAmtFor = difAmtFor.subtract(tuple.item2.getAmountFor());
				// Writes the reduced original-currency remainder back, so a later entry in the
				// same currency offsets only what is left.
				logCal.cashCreditTotalAmtForMap.put(oriCurrencyId, difAmtFor);
			}

			for (Tuple<CashflowLogKey, CashflowAmt> tuple : logCal.cashCreditInfo) {
				this.addCashAcctLog(mulFactor, tuple.item1, tuple.item2.getAmount(),
						tuple.item2.getAmountFor(), "1");
			}
		} else {
			this.tempLogList.getData().forEach((k, v) -> ((CashflowLogKey) k).setDc("-1"));
			// Mirror of the debit branch. For example, a debit of 30 against credits of 20 and 40
			// records 20 and 10 on the credits with "1", and then 30 on the debit with "-1".
			BigDecimal difAmt = logCal.cashDebitTotalAmt;
			for (Tuple<CashflowLogKey, CashflowAmt> tuple : logCal.cashCreditInfo) {
				oriCurrencyId = tuple.item1.getOriCurrencyId();

				BigDecimal difAmtFor = logCal.cashDebitTotalAmtForMap.getOrDefault(oriCurrencyId,
						BigDecimal.ZERO);
				if (difAmt.compareTo(tuple.item2.getAmount()) <= 0) {
					addCashAcctLog(mulFactor, tuple.item1, difAmt, difAmtFor, "1");
					break;
				}
				addCashAcctLog(mulFactor, tuple.item1, tuple.item2.getAmount(),
						tuple.item2.getAmountFor(), "1");

				difAmt = difAmt.subtract(tuple.item2.getAmount());
				difAmtFor = difAmtFor.subtract(tuple.item2.getAmountFor());
				logCal.cashDebitTotalAmtForMap.put(oriCurrencyId, difAmtFor);
			}
			for (Tuple<CashflowLogKey, CashflowAmt> tuple : logCal.cashDebitInfo) {
				addCashAcctLog(mulFactor, tuple.item1, tuple.item2.getAmount(),
						tuple.item2.getAmountFor(), "-1");
			}
		}
	}

	/**
	 * Changes the direction of the key object itself before adding it, so the key stored in
	 * tempLogList carries this dc.
	 */
	private void addCashAcctLog(int mulFactor, CashflowLogKey logKey, BigDecimal amt, BigDecimal amtFor, String dc) {
		CashflowLog cashflowLog = this.createCashLog(mulFactor, amt, amtFor);
		logKey.setDc(dc);
		this.tempLogList.add(logKey, cashflowLog);
	}

	private Map<Long, DynamicObject> batchLoadCfItem() {
		if (this.cfItemMapCache == null) {
			Map<Long, DynamicObject> cfItemMap = new HashMap(8);
			// A null filter loads every cash flow item, but only its direction, isdealactivity and
			// type fields, which dealSuppCashLog reads.
			Map<Object, DynamicObject> resMap = BusinessDataServiceHelper.loadFromCache("gl_cashflowitem",
					"direction,isdealactivity,type", null);
			for (Map.Entry<Object, DynamicObject> entry : resMap.entrySet()) {
				long id = (Long) entry.getKey();
				cfItemMap.put(id, entry.getValue());
			}
			this.cfItemMapCache = cfItemMap;
		}

		return this.cfItemMapCache;
	}

	/**
	 * Main keys carry the main item's master id and its assist group; the key count is mulFactor,
	 * while the log count starts at 1.
	 */
	private CashflowLogKey createMainCfKey(int mulFactor, Row row, ComassistMidTransterModel table) {
		CashflowLogKey cashflowLogKey = new CashflowLogKey(row, row.getLong("mcfmasterid"),
				row.getLong("maincfassgrp"), table, CashStatusType.MAINITEM.getValue());
		cashflowLogKey.setCount(mulFactor);
		return cashflowLogKey;
	}

	/**
	 * Supplementary keys always have assist group 0.
	 */
	private CashflowLogKey createSuppCfKey(int mulFactor, Row row, ComassistMidTransterModel table) {
		CashflowLogKey cashflowLogKey = new CashflowLogKey(row, row.getLong("scfmasterid"), 0L, table,
				CashStatusType.SUPPITEM.getValue());
		cashflowLogKey.setCount(mulFactor);
		return cashflowLogKey;
	}

	/**
	 * The count starts at 1; for mulFactor -1, CashflowLog.negate is applied after the amounts are
	 * set.
	 */
	private CashflowLog createCashLog(int mulFactor, BigDecimal amount, BigDecimal amountFor) {
		CashflowLog cashFlowLog = new CashflowLog();
		cashFlowLog.setAmount(amount);
		cashFlowLog.setAmountFor(amountFor);
		cashFlowLog.setCount(1);
		if (mulFactor == -1) {
			cashFlowLog.negate();
		}
		return cashFlowLog;
	}

	/**
	 * 添加损益科目的现金流量明细
	 */
	private void addProfitCashflowLog(Row row, int mulFactor, BigDecimal profitAmt, BigDecimal profitAmtFor,
			Long acctTableId, ComassistContext context) {
		Long orgId = row.getLong("org");
		Long bookTypeId = row.getLong("booktype");
		DynamicObject profitItem = getProfitItem(orgId);
		if (profitItem == null) {
			return;
		}
		boolean cfOriEnable = cfOriEnable(row);
		long profitItemId = profitItem.getLong("masterid");
		// Currency id goes into the key only when original currency is enabled; otherwise 0 groups
		// all currencies under the same profit key.
		long accountCurrencyId = cfOriEnable ? row.getLong("currency") : 0L;
		CashflowLogKey cashFlowKey = new CashflowLogKey(row, profitItemId, accountCurrencyId, 0L,
				context.getComassistTable(orgId, bookTypeId), CashStatusType.PROFIT.getValue());
		CashflowLog cashFlowLog = new CashflowLog();
		cashFlowLog.setAmount(profitAmt);
		cashFlowLog.setAmountFor(cfOriEnable ? profitAmtFor : BigDecimal.ZERO);
		cashFlowLog.setCount(1);
		if (mulFactor == -1) {
			cashFlowLog.negate();
		}
		tempLogList.add(cashFlowKey, cashFlowLog);
	}

	/**
	 * Caches the profit item per org for the current thread, including a null result, so an org
	 * without a profit item is not queried again.
	 */
	private DynamicObject getProfitItem(long orgId) {
		Map<Long, DynamicObject> profitMap = (Map) ThreadCache.get("vch_cash_profititem");

		if (null == profitMap) {
			profitMap = new HashMap<>();
			DynamicObject profitItem = loadProfitItem(orgId);
			profitMap.put(orgId, profitItem);
			ThreadCache.put("vch_cash_profititem", profitMap);
			return profitItem;
		}
		// containsKey rather than a null check, because orgs with no profit item are stored as
		// null values.
		if (profitMap.containsKey(orgId)) {
			return profitMap.get(orgId);
		}
		DynamicObject profitItem = loadProfitItem(orgId);
		profitMap.put(orgId, profitItem);
		ThreadCache.put("vch_cash_profititem", profitMap);
		return profitItem;
	}

	private DynamicObject loadProfitItem(long orgId) {
		// Restricts the query to cash flow items visible to the org under base data sharing rules,
		// then picks the one flagged isprefit.
		QFilter fid = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);

		DynamicObject profitItem = (DynamicObject) BusinessDataServiceHelper.loadSingleFromCache("gl_cashflowitem",
				new QFilter[] { new QFilter("isprefit", "=", "1"), fid });

		return profitItem;
	}

	/**
	 * Built on each store from the current number of common assist keys. For example, 2 keys turn
	 * "#FAMOUNT" into "fcomassist1id,fcomassist2id,FAMOUNT" and "?@)" into "?,?,?)".
	 */
	private String getInsertCashLogSql() {
		int size = ComAssistTable.getMaxCommonAssistKeys().size();
		return insertCashLogSql.replace("#", dynComassistField(size)).replace("@", dynParam(size));
	}

	private String dynComassistField(int size) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= size; i++) {
			sb.append("fcomassist" + i).append("id,");
		}

		return sb.toString();
	}

	private String dynParam(int size) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size; i++) {
			sb.append(",?");
		}

		return sb.toString();
	}

	private List<Object[]> getInsertCashflowParams(LogList logList, String operate) {
		Map<? extends Key, Log> balMap = logList.getData();
		// Records, for the current thread, every book that received at least one log row.
		Set<BookKey> bookSet = (Set) ThreadCache.get("vch_cash_log_book");
		if (bookSet == null) {
			bookSet = new HashSet(1);
			ThreadCache.put("vch_cash_log_book", bookSet);
		}
		List<Object[]> result = new ArrayList(balMap.size());
		// Ids are generated for every entry, including zero ones that are skipped below, so some
		// ids go unused.
		long[] balLogIds = DB.genLongIds("t_gl_cashflow_log", balMap.size());
		int balLogIdIndex = 0;
		for (Map.Entry<? extends Key, Log> entry : balMap.entrySet()) {
			CashflowLog cashLog = (CashflowLog) entry.getValue();
			// Records whose amounts net to zero are not written and do not add their book to the
			// book set.
			if (cashLog.isZero()) {
				continue;
			}

			bookSet.add(new BookKey((CashflowLogKey) entry.getKey()));

			// The key values must follow the column order from FVOUCHERID to FBOOKEDDATE and then
			// the assist ids, because they are bound right after FID and FCREATETIME.
			Object[] groupKey = ((CashflowLogKey) entry.getKey()).getKeyValue();
			int size = 11 + groupKey.length;
			List<Object> params = new ArrayList(size);
			long id = balLogIds[(balLogIdIndex++)];
			params.add(id);
			params.add(new Date());
			for (int i = 0; i < groupKey.length; i++) {
				params.add(groupKey[i]);
			}
			params.add(cashLog.getAmount());
			params.add(cashLog.getAmountFor());
			params.add(cashLog.getCount());
			params.add(operate);
			// FCALCULATED is always written as false for new rows.
			params.add(false);
			result.add(params.toArray());
		}

		return result;
	}

	/**
	 * Does not clear the list; handleLogList clears it after calling this, and a caller storing
	 * the final remainder must handle that itself.
	 */
	public void storeCashflowLog(LogList cashFlowLogList, String voucherAction) {
		if ((cashFlowLogList == null) || (cashFlowLogList.isEmpty())) {
			return;
		}
		List<Object[]> newCashParams = getInsertCashflowParams(cashFlowLogList, voucherAction);
		// A list holding only zero records produces no parameters, so no statement is run.
		if (!newCashParams.isEmpty()) {
			DB.executeBatch(DBRoute.of("gl"), getInsertCashLogSql(), newCashParams);
		}
	}
}
