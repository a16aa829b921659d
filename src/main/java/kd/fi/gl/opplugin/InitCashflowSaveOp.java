/*
 * Replaces stored opening cash-flow rows on save. Before the transaction it queries
 * gl_initcashflow rows that match the org, book type, cash-flow item master, assist group,
 * currency and common assist values held in the protected sets. It keeps the ids whose composite
 * key is found in existedKeyMap, and inside the transaction it deletes those ids. This class never
 * fills the sets or the map; the validator registered in onAddValidators receives this instance,
 * and all of them must be set before beforeExecuteOperationTransaction runs.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.gl.balcal.InitCashFlowKey;

public class InitCashflowSaveOp extends AbstractOperationServicePlugIn {

	/**
	 * Ids of stored rows to delete. beforeExecuteOperationTransaction rebuilds it on every call
	 * and beginOperationTransaction reads it, so the latter must run after the former.
	 */
	private Set<Long> existIds;

	/*
	 * (非 Javadoc)
	 * 
	 * @see kd.bos.entity.plugin.AbstractOperationServicePlugIn#onAddValidators(kd.bos.entity.plugin.
	 * AddValidatorsEventArgs)
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// Hands this plugin instance to the validator, which gives it access to the protected
		// fields declared below.
		e.getValidators().add(new InitCashFlowSaveValidator(this));
	}
	
	protected Set<Long> orgs = new HashSet<>(8);
    protected Set<Long> booktypes = new HashSet<>(2);
    protected Set<Long> cfItemMids = new HashSet<>(32);
    protected Set<Long> assgrps;
    protected Set<Long> currencys = new HashSet<>(2);
    protected Map<InitCashFlowKey, Long> existedKeyMap;
    /**
     * Maps a common assist field name to its allowed values. Each entry adds an extra in filter
     * and an extra selected column, and its values form the trailing list of the lookup key.
     */
    protected Map<String,Set<Long>> comAssistMap = new HashMap<>(2);

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

		existIds = new HashSet<>();

		// With no assist groups this always-false filter makes the query return no rows, so
		// nothing is deleted.
		QFilter assgrpF = QFilter.of("1!=1");
		if (assgrps != null) {
			assgrpF = new QFilter("assgrp", QCP.in, assgrps);
		}
		List<QFilter> filters = new ArrayList<>();
		filters.add(assgrpF);
		filters.add(new QFilter("org", QCP.in, orgs));
		filters.add(new QFilter("booktype", QCP.in, booktypes));
		filters.add(new QFilter("cfitem.masterid", QCP.in, cfItemMids));
		filters.add(new QFilter("currency", QCP.in, currencys));
		comAssistMap.forEach((k,v) -> {
			filters.add(new QFilter(k, QCP.in, v));
		});

		Set<String> comAssistKeys = comAssistMap.keySet();
		String sels = "id, org, booktype, cfitem.masterid, assgrp, oricurrency";
		if( !CollectionUtils.isEmpty(comAssistKeys)){
			sels = sels + "," + StringUtils.join(comAssistKeys.toArray(), ",");
		}

		DataSet initCashDySet = QueryServiceHelper.queryDataSet("queryInitCash",
				"gl_initcashflow", sels, filters.toArray(new QFilter[0]), null, -1);

		try {
			// 查询已存在的期初现金流量，收集与本次保存维度相同的记录id，以便删除
			initCashDySet.forEachRemaining(initCashDyo -> {
				
				List<Long> comassists = new ArrayList<>();
				comAssistKeys.forEach(key -> {
					comassists.add(initCashDyo.getLong(key));
				});

				InitCashFlowKey initCashFlowKey = new InitCashFlowKey(initCashDyo.getLong("org"),
						initCashDyo.getLong("booktype"), initCashDyo.getLong("cfitem.masterid"),
						initCashDyo.getLong("assgrp"), initCashDyo.getLong("oricurrency"), comassists);
				// Only rows whose full key, assist values included, is present in existedKeyMap are
				// marked; the mapped value itself is ignored.
				Optional.ofNullable(existedKeyMap.get(initCashFlowKey)).ifPresent(ignore -> {
					existIds.add(initCashDyo.getLong("id"));
				});
			});
		} finally {
			initCashDySet.close();
		}

	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// The delete is skipped when no stored row matched.
		if (existIds.size() > 0) {
			DeleteServiceHelper.delete("gl_initcashflow", new QFilter[] { new QFilter("id", QCP.in, existIds) });
		}
	}

}
