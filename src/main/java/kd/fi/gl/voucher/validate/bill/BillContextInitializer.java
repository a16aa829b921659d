/*
 * Prepares each voucher wrapper before the later validators run, filling it with per-voucher state
 * taken from the shared context caches. That state covers the optional-amount flag, the account
 * table, an empty entries summary and, for vouchers loaded from the database, the entry oids. It
 * also covers the local-currency flag, the sum-key calculators for balance checks and cash-flow
 * original-currency checks, the budget flag, and the local amount fields with their aggregators.
 * Statically registered builders supply the local amount fields, and each field gets one
 * aggregator. It always returns an empty result, so it never rejects a voucher; validators that
 * read these wrapper fields depend on it having run first.
 */
package kd.fi.gl.voucher.validate.bill;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.Tuple;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.vo.voucher.AmountField;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.interfaces.service.cf.ICashFlowOriginalCurrencyService;
import kd.fi.gl.util.OrgBookTypeUtil;
import kd.fi.gl.util.VoucherEntriesSummary;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.util.LocalAmountAggregator;
import kd.fi.gl.voucher.util.VoucherUtils;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.entry.amountKey.ISumKey;
import kd.fi.gl.voucher.validate.entry.amountKey.ISumKeyCalc;
import kd.fi.gl.voucher.validate.entry.amountKey.impl.BudgetSumKeyCalc;
import kd.fi.gl.voucher.validate.entry.amountKey.impl.ComAssistSumKeyCalc;
import kd.fi.gl.voucher.validate.entry.amountKey.impl.CurrencySumKeyCalc;
import kd.fi.gl.voucher.validate.entry.amountKey.impl.DefaultSumKeyCalc;

@SuppressWarnings("rawtypes")
public class BillContextInitializer implements IVoucherValidator{
	
	/**
	 * Builders live for the life of the class and are applied in registration order on every
	 * validate call; registering the same builder twice makes its fields appear twice.
	 */
	private static final List<Function<VchExtDataEntityWrapper,List<AmountField>>> LOCAL_FIELDS_BUILDERS = new ArrayList<Function<VchExtDataEntityWrapper,List<AmountField>>>(2);
	 /**
	  * Synchronized on the class, so concurrent registrations cannot corrupt the shared list.
	  */
	 public static synchronized void register(Function<VchExtDataEntityWrapper,List<AmountField>> builder) {
	        LOCAL_FIELDS_BUILDERS.add(builder);
	    }
    @SuppressWarnings("unchecked")
    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
        long orgId = vchExtDataEntityWrapper.getOrgId();
        vchExtDataEntityWrapper.setAcAccMasterIdList(new ArrayList(10));

        // The cached value is keyed by org id; an org with no entry passes null to the setter.
        vchExtDataEntityWrapper.setAmountNonMustInput((Boolean) voucherContext.getAmountNonMustInputConfigCache().get(orgId));
        // The account table is looked up by the org plus book-type group key, and it must be
        // stored before initSumKeyClacs runs, because that method reads it back from the wrapper.
        ComAssistTable accountTable = (ComAssistTable) voucherContext.getAccTableCache()
            .get(OrgBookTypeUtil.createGroupKey(orgId, vchExtDataEntityWrapper.getBookTypeId()));
        vchExtDataEntityWrapper.setAccountTable(accountTable);

        //初始化凭证内分录汇总
        vchExtDataEntityWrapper.setVoucherEntriesSummary(new VoucherEntriesSummary());
        
        //如果来自数据库，则初始化凭证所有分录的oid
        if (vchExtDataEntityWrapper.isFromDb()) {
            // Only database-loaded vouchers have existing entry oids to collect; new vouchers
            // leave the set untouched.
            vchExtDataEntityWrapper.setEntryOidSet(VoucherUtils.getEntryOidSet(vchExtDataEntityWrapper.getDyn(), voucherContext.getVchDynType()));
        }

        Map<Long, Tuple<Boolean, Date>> orgLocalCache = voucherContext.getOrgLocalSetCache();
        Date bookedDate = vchExtDataEntityWrapper.getBookedDate();
        // The cache must hold an entry for the org. The flag is true only when local currency is
        // enabled and its start date is on or before the booked date, so a start equal to the
        // booked date counts as set.
        vchExtDataEntityWrapper
            .setLocalSet(orgLocalCache.get(orgId).item1 && orgLocalCache.get(orgId).item2.getTime() <= bookedDate.getTime());
        
        vchExtDataEntityWrapper.setSumKeyCalcs(initSumKeyClacs(vchExtDataEntityWrapper));
        vchExtDataEntityWrapper.setCfOriSumKeyCalcs(initCFOriSumKeyClacs(vchExtDataEntityWrapper));

        vchExtDataEntityWrapper.setBudget(vchExtDataEntityWrapper.getVchDynWrapper().getDynamicObject("book").getBoolean("isbudget"));
		
		// Fields are gathered in builder order; with no builders registered the list is empty and
		// no aggregators are created.
		List<AmountField> fields = new ArrayList<AmountField>(2);
		for(Function<VchExtDataEntityWrapper,List<AmountField>> f : LOCAL_FIELDS_BUILDERS) {
			List<AmountField> ret = f.apply(vchExtDataEntityWrapper);
			fields.addAll(ret);
		}
		vchExtDataEntityWrapper.setLocalAmountFields(fields);
		List<LocalAmountAggregator> amountAggregators = new ArrayList<LocalAmountAggregator>(2);
		for (AmountField localAmountField : vchExtDataEntityWrapper.getLocalAmountFields()) {
            amountAggregators.add(new LocalAmountAggregator(localAmountField, vchExtDataEntityWrapper.getVchDynWrapper()));
        }
		vchExtDataEntityWrapper.setLocalAmtAggregators(amountAggregators);
        return ValidateResult.create();
    }

    /**
     * A budget book adds the budget calculator and balanced common assist keys add the com-assist
     * calculator, so both can be present. For example, a non-budget book with no balanced keys
     * gets only DefaultSumKeyCalc.
     */
    private List<ISumKeyCalc<?>> initSumKeyClacs(VchExtDataEntityWrapper vchExtDataEntityWrapper) {
        List<ISumKeyCalc<? extends ISumKey>> result = new ArrayList<>(2);

        if (vchExtDataEntityWrapper.getVchDynWrapper().getDynamicObject("book").getBoolean("isbudget")) {
            result.add(new BudgetSumKeyCalc());
        }
        if (CollectionUtils.isNotEmpty(vchExtDataEntityWrapper.getAccountTable().getBalancedCommonAssistKeys())) {
            result.add(new ComAssistSumKeyCalc());
        }
        if (result.isEmpty()) {
            result.add(new DefaultSumKeyCalc());
        }
        return (List)result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<ISumKeyCalc<?>> initCFOriSumKeyClacs(VchExtDataEntityWrapper vchExtDataEntityWrapper) {
        List<ISumKeyCalc<? extends ISumKey>> result = new ArrayList<>(2);
        boolean isBalance = ((ICashFlowOriginalCurrencyService)GLServiceFactory.getService(ICashFlowOriginalCurrencyService.class))
        		.isBalance(vchExtDataEntityWrapper.getOrgId(), vchExtDataEntityWrapper.getBookTypeId(),vchExtDataEntityWrapper.getPeriodId());
        if(isBalance) {
        	result.add(new CurrencySumKeyCalc());
        }
        return (List)result;
    }

}
