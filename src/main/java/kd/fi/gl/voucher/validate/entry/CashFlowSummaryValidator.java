/*
 * Checks that the cash-flow amounts designated on a voucher balance against the totals precomputed
 * in its VoucherEntriesSummary. It is enabled only when balance verification is on and main or
 * supplementary items are designated. When main items are designated, it requires cash and
 * non-cash accounts and a cash debit total equal to the designated main amount. It also checks
 * that the supplementary amount equals the activities amount minus net profit. Without main items,
 * only the profit-and-loss based supplementary amount is checked. Local-currency mismatches return
 * at once with a message, while per-currency original-amount checks only write a message into the
 * result.
 */
package kd.fi.gl.voucher.validate.entry;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.cf.ICashFlowOriginalCurrencyService;
import kd.fi.gl.util.AmountDimensionalMap;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.VoucherEntriesSummary;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.entry.amountKey.impl.CurrencySumKeyCalc;

/**
 * 现金流量校验
 */
public class CashFlowSummaryValidator implements IVchEntriesSummaryValidator {

	private static final Log logger = LogFactory.getLog(CashFlowSummaryValidator.class);
	private static final String CHECK_ALL = "2";

	@Override
	public boolean isEnable(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
		VoucherEntriesSummary voucherEntriesSummary = vchExtDataEntityWrapper.getVoucherEntriesSummary();
		logger.info("CashFlowSummaryValidator option : {} " + voucherContext.getVoucherOption().noVerifyBal());
		return !voucherContext.getVoucherOption().noVerifyBal()
				&& (voucherEntriesSummary.isMainCfDesignated()
				|| voucherEntriesSummary.isSuppCfDesignated());
	}

	/**
	 * Asks the cash-flow service whether original-currency balancing is on for the voucher's org,
	 * book type and period; validate calls it once.
	 */
	private boolean isEnable(VchExtDataEntityWrapper vchExtDataEntityWrapper){
		ICashFlowOriginalCurrencyService cashFlowService = GLServiceFactory.getService(ICashFlowOriginalCurrencyService.class);
		boolean isEnable = cashFlowService.isBalance(vchExtDataEntityWrapper.getOrgId(), vchExtDataEntityWrapper.getBookTypeId(), vchExtDataEntityWrapper.getPeriodId());
		return isEnable;
	}

	@Override
	public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
		ValidateResult result = ValidateResult.create();
		VoucherEntriesSummary summary = vchExtDataEntityWrapper.getVoucherEntriesSummary();
		logger.info(summary.toString());

		boolean mainCfDesignated = summary.isMainCfDesignated();
		boolean enableCFOri = isEnable(vchExtDataEntityWrapper);
		// The local currency's amount precision is used to format every local-currency figure, for
		// example 100 is shown as 100.00 at precision 2.
		DynamicObject currency = (DynamicObject)vchExtDataEntityWrapper.getVchDynWrapper().getDyn().get("localcur");
		int amtPrecision = currency.getInt("amtprecision");
		if (mainCfDesignated) {
			// Only the missing-cash-account check can be bypassed by the voucher option; the
			// non-cash check below always applies.
			if (!summary.isExistsCashAccount()
					&& !voucherContext.getVoucherOption().isIgnoreMainCFItemCheck()) {
				return result.setErrorMsg(ResManager.loadKDString("不存在现金科目，但主表项目录入有值。", "CashFlowSummaryValidator_0",
						GLApp.instance.oppluginModule()));
			}

			// At least one non-cash account is required, either a non-profit-and-loss one or a
			// profit-and-loss one.
			if (!summary.isExistsNotCachNotPlAccount()
					&& !summary.isExistsPlAccount()) {
				return result.setErrorMsg(ResManager.loadKDString("不存在非现金科目，但主表项目录入有值。", "CashFlowSummaryValidator_3",
						GLApp.instance.oppluginModule()));
			}

			// 1.主表项目校验
			if (summary.getCashAccountDebitTotal().compareTo(summary.getDesiginatedMainAmt()) != 0) {
				//主表项目金额指定不平衡，现金类科目本位币金额合计，已指定金额合计：，剩余未指定金额
				return result.setErrorMsg(validateLocalCurrency(amtPrecision, summary.getCashAccountDebitTotal(), summary.getDesiginatedMainAmt(), true));
			}

			// 2.主表项目-原币指定不平衡
            if(enableCFOri || summary.getOriDesignatedMainAmt().isCludeNonZero()){
                // This call does not return; it only sets a message on the result, and the checks
                // below still run.
                validateOriCurrency(result, vchExtDataEntityWrapper, voucherContext,true);
            }

			// The supplementary check runs when supplementary items are designated or any
			// supplementary amount is nonzero.
			if (summary.isSuppCfDesignated()
					|| BigDecimal.ZERO.compareTo(summary.getDesiginatedSuppAmt()) != 0) {
				// 3.补充资料金额的校验
				BigDecimal temp = summary.getAmtOnActivities().subtract(summary.getNetProfit());
				// Required amount = activities amount − net profit, for example 500 − 300 = 200,
				// which must equal the designated supplementary amount.
				if (temp.compareTo(summary.getDesiginatedSuppAmt()) != 0) {
					// 补充资料,剩余未指定金额
					return result.setErrorMsg(validateLocalCurrency(amtPrecision, temp, summary.getDesiginatedSuppAmt(),false));
				}
			}

			// 4.补充资料-原币指定不平衡
			if (enableCFOri && (summary.isSuppCfDesignated() || summary.getOriDesignatedSuppAmt().isCludeNonZero())) {
				validateOriCurrency(result, vchExtDataEntityWrapper, voucherContext,false);
			}
		} else {
			// 1."取用损益类金额"指定不平衡
			if (summary.isExistsPlAccount()) {
				BigDecimal temp = summary.getAmtOnActivities().subtract(summary.getNetProfit());
				if (temp.compareTo(summary.getDesiginatedSuppAmt()) != 0) {
					return result.setErrorMsg(validateLocalCurrency(amtPrecision, temp, summary.getDesiginatedSuppAmt(),false));
				}
				// The balance check comes first, so a balanced voucher that has only
				// profit-and-loss accounts still fails here.
				if (!summary.isExistsNotCachNotPlAccount()
						&& !summary.isExistsCashAccount()) {
				return result.setErrorMsg(ResManager.loadKDString("不存在非损益科目，但补充资料录入有值。", "CashFlowSummaryValidator_4",
						GLApp.instance.oppluginModule()));
				}
				// 2.现金流量指定不平衡-原币指定
               if (enableCFOri || summary.getOriDesignatedSuppAmt().isCludeNonZero()) {
					validateOriCurrency(result, vchExtDataEntityWrapper, voucherContext,false);
				}
			} else {
				// With no profit-and-loss account, any designated supplementary amount, local or
				// original, is unbalanced by definition.
				if (summary.getDesiginatedSuppAmt().compareTo(BigDecimal.ZERO) != 0) {
					return result.setErrorMsg(ResManager.loadKDString("补充资料金额指定不平衡。", "CashFlowSummaryValidator_8",
							GLApp.instance.oppluginModule()));
				}
				// 3.现金流量指定不平衡-原币指定
                if(summary.getOriDesignatedSuppAmt().isCludeNonZero()){
                    return result.setErrorMsg(ResManager.loadKDString("补充资料“原币金额”指定不平衡。",
                        "CashFlowSummaryValidator_7", GLApp.instance.oppluginModule()));
                }
			}
		}

		return result;
	}
	
	/**
	 * 本位币金额指定不平衡的提示信息，isMain 为主表项目，否则为补充资料。
	 */
	private String validateLocalCurrency(int amtPrecision, BigDecimal compare1, BigDecimal compare2, boolean isMain){
		// setScale without a rounding mode requires each amount to have no more decimals than
		// amtPrecision, or BigDecimal throws ArithmeticException. For example, cash 1000,
		// designated 800 and precision 2 give 1000.00, 800.00 and 200.00.
		if(isMain)
			return String.format(
					ResManager.loadKDString("主表项目金额指定不平衡，现金类科目本位币金额合计%1$s，已指定金额合计：%2$s，剩余未指定金额：%3$s。",
							"CashFlowSummaryValidator_1", GLApp.instance.oppluginModule()),
					compare1.setScale(amtPrecision), compare2.setScale(amtPrecision),
					compare1.subtract(compare2).setScale(amtPrecision));
		else
			return String.format(ResManager
							.loadKDString( "补充资料金额指定不平衡，需指定本位币金额合计%1$s，已指定金额合计：%2$s，剩余未指定金额：%3$s。",
									"CashFlowSummaryValidator_2", GLApp.instance.oppluginModule()),
					compare1.setScale(amtPrecision), compare2.setScale(amtPrecision),
					compare1.setScale(amtPrecision).subtract(compare2).setScale(amtPrecision));
	}

	/**
	 * 原币金额指定不平衡时设置错误信息，isValidateOriMain 为主表项目，否则为补充资料。
	 */
	private void validateOriCurrency(ValidateResult result, VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext,boolean isValidateOriMain){
		VoucherEntriesSummary summary = vchExtDataEntityWrapper.getVoucherEntriesSummary();
		//主表原币比较
		if(isValidateOriMain){
			// When a currency differs, the triple holds the currency key, the cash total (middle)
			// and the designated amount (right), and the message shows their difference.
			summary.getOriCashAccountDebitTotal().differenceWith(summary.getOriDesignatedMainAmt(), true).ifPresent(triple -> {
                CurrencySumKeyCalc.CurrencySumKey key = (CurrencySumKeyCalc.CurrencySumKey) triple.getLeft();
                String description = key.getDescription(vchExtDataEntityWrapper, voucherContext);
                // Precision comes from each currency key rather than from the local currency.
                int amtPrecision = key.getAmtPrecision();
                result.setErrorMsg(String.format(ResManager.loadKDString("原币主表项目金额指定不平衡（原币币种：%1$s），现金类科目原币金额合计%2$s，已指定金额合计：%3$s，剩余未指定金额：%4$s。",
                        "CashFlowSummaryValidator_5", GLApp.instance.oppluginModule()), description,
                        triple.getMiddle().setScale(amtPrecision).toPlainString(),
                        triple.getRight().setScale(amtPrecision).toPlainString(),
                        triple.getMiddle().subtract(triple.getRight()).setScale(amtPrecision).toPlainString()));
            });
		}else {//补充资料原币比较
			// The per-currency requirement is the activities amount minus net profit, subtracted
			// key by key before it is compared with the designated amounts.
			AmountDimensionalMap<Object> subSuppMap = summary.getOriAmtOnActivities().getSubtractMap(summary.getOriNetProfit());
			subSuppMap.differenceWith(summary.getOriDesignatedSuppAmt(), true).ifPresent(triple ->{
                CurrencySumKeyCalc.CurrencySumKey key = (CurrencySumKeyCalc.CurrencySumKey)triple.getLeft();
                String description = key.getDescription(vchExtDataEntityWrapper, voucherContext);
                int amtPrecision = key.getAmtPrecision();
                result.setErrorMsg(String.format(ResManager.loadKDString("原币补充资料金额指定不平衡（原币币种：%1$s），需指定原币金额合计%2$s，已指定金额合计：%3$s，剩余未指定金额：%4$s。",
                        "CashFlowSummaryValidator_6", GLApp.instance.oppluginModule()),
                        description,
                        triple.getMiddle().setScale(amtPrecision).toPlainString(),
                        triple.getRight().setScale(amtPrecision).toPlainString(),
                        triple.getMiddle().subtract(triple.getRight()).setScale(amtPrecision).toPlainString()));
            });
		}
	}
	
	private String getCashFlowValidateConfig(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext){
		// Looks up the per-organization cash-flow validation setting in the context cache, keyed
		// by org id.
		return voucherContext.getCashFlowValidateConfigCache().get(vchExtDataEntityWrapper.getOrgId());
	}
	
}
