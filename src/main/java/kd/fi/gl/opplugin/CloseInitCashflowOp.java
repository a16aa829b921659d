/*
 * Ends cash-flow initialization for one account book, writing gl_cashflow balance rows from the
 * gl_initcashflow entries. The base class's transaction step loads the book's assist configuration
 * into commonAssists, takes the cash-flow lock and calls doUpdate. doUpdate passes this op and the
 * book to a CashflowBalanceProcessor. getInitData reads the book's entry rows and newBalance turns
 * one row into a balance object. After a successful update, saveInitFlag marks the book so the
 * validator rejects a second run. The number of comassistN columns read and written always follows
 * commonAssists.size().
 */
package kd.fi.gl.opplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.balcal.log.DataChangeLog;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;
import kd.sdk.fi.gl.extpoint.bal.BalKey;

/**
 * 结束初始化op插件
 */
public class CloseInitCashflowOp extends CloseInitOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields must be loaded because the validator and saveInitFlag read enable,
        // cashinitperiod, curperiod, isendinit, isendinitcashflow and org data from the book.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bookstype");
        fieldKeys.add("cashinitperiod");
        fieldKeys.add("isendinit");
        fieldKeys.add("startperiod");
        fieldKeys.add("curperiod");
        fieldKeys.add("enable");
        fieldKeys.add("isendinitcashflow");
        fieldKeys.add("accounttable");
    }


    @Override
    protected void doUpdate(DynamicObject book) {
        // The op instance is passed in so the processor can reach the hooks and the commonAssists
        // list that endInit filled just before this call, still inside the lock.
        CashflowBalanceProcessor processor = new CashflowBalanceProcessor(this, book);
        processor.process();
    }

    @Deprecated
    @Override
    protected boolean setBalanceUpdParam(DynamicObject book, Row initCashFlow, MainEntityType cashFlowType, List<DynamicObject> objList, List<Object> rmvList, List<BalKey> delDemension, Map<String, DataChangeLog> id2Log) {
        // Not called by doUpdate here; it always returns false.
        return false;
    }


    @Override
    protected void saveInitFlag(DynamicObject book) {
        // Setting and saving this flag is what later makes the validator report the book as
        // already ended.
        book.set("isendinitcashflow", true);
        BusinessDataWriter.save(book.getDataEntityType(), new Object[]{book});
    }

    /**
     * 生成新的现金流量余额dy
     *
     * @param initCashFlow 现金流量初始化分录
     * @param book         账簿
     * @return 新的现金流量余额dy
     */
    @Override
    protected DynamicObject newBalance(Row initCashFlow, DynamicObject book, long endPeriodId) {
        // The period comes from curperiod, which the validator has required to equal the cash-flow
        // init period.
        DynamicObject b = ORM.create().newDynamicObject(getFormId());
        b.set("period", book.getLong(GLField.id_("curperiod")));
        b.set("org", initCashFlow.getLong("org"));
        b.set("booktype", initCashFlow.getLong("booktype"));
        b.set("endperiod", endPeriodId);
        b.set("cfitem", initCashFlow.getLong("cfitem"));
        b.set("assgrp", initCashFlow.getLong("assgrp"));
        b.set("currency", initCashFlow.getLong("currency"));
        b.set("yearamount", initCashFlow.getBigDecimal("yearamount"));
        b.set("yearamountfor", initCashFlow.getBigDecimal("yearamountfor"));
        b.set("modifytime", new Date());
        // Copies comassist1..N, where N is commonAssists.size(); with 2 assists this sets
        // comassist1 and comassist2, which the row holds because getInitData appends them to its
        // select list.
        for (int i = 1; i <= commonAssists.size(); i++) {
            b.set("comassist" + i, initCashFlow.getLong("comassist" + i));
        }
        return b;
    }


    @Override
    protected AbstractValidator getCloseInitValidator() {
        return new CloseInitCashflowValidator();
    }

    @Override
    protected DataSet getInitData(DynamicObject book) {

        // 查询分录
        QFilter orgF = new QFilter("org", "=", book.getLong(GLField.id_("org")));
        // Only entries of this book's org and book type are read.
        QFilter bookTypeF = new QFilter("booktype", "=", book.getLong(GLField.id_("bookstype")));
        String sel = String.join(",",
                "org", "booktype", "cfitem.masterid cfitem", "assgrp", "oricurrency",
                "currency", "yearamount", "yearamountfor", "id", "tabdelete");
        // Adds the assist columns, for example ",comassist1,comassist2" when two assists are
        // configured.
        sel += getComfield();
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "gl_initcashflow",
                sel,
                new QFilter[]{orgF, bookTypeF},
                null);

        // 处理辅助属性的masterid
        Map<Integer, Set<Long>> map = new HashMap<>();
        int assistSize = commonAssists.size();
        // Collects the 1-based assist positions whose value source has a masterid property, so
        // only those columns are rewritten.
        Set<Integer> hasMid = new HashSet<>(2);
        for (int i = 1; i <= assistSize; i++) {
            if (CommonAssistUtil.hasMasteridProp(commonAssists.get(i - 1).valueSource)) {
                hasMid.add(i);
            }
        }
        if (!hasMid.isEmpty()) {
            // Reads a copy so that ds itself can still be joined below; for each flagged position
            // it gathers the distinct assist ids.
            for (Row row : ds.copy()) {
                for (int i : hasMid) {
                    Set<Long> ids = map.computeIfAbsent(i, x -> new HashSet<>());
                    ids.add(row.getLong("comassist" + i));
                }
            }
            for (int i : hasMid) {
                String comField = "comassist" + i;
                // Looks up masterid for those ids and renames id to the comassist column so the
                // join keys line up.
                DataSet comds = QueryServiceHelper.queryDataSet("AbstractCalculator.reCalculate",
                        commonAssists.get(i - 1).valueSource,
                        "id " + comField + ",masterid",
                        new QFilter[]{new QFilter("id", "in", map.get(i))},
                        null);
                // The select keeps every column except comassistN and then puts masterid back
                // under the name comassistN. If comassist2 is 1001 and its masterid is 900, the
                // row leaves with comassist2 = 900. With the left join, a row with no match gets
                // no masterid. ds is rebound on each loop pass, so later positions join onto the
                // earlier result.
                List<String> fields = GLUtil.getDataSetCols(ds);
                fields.removeIf(x -> x.equals("comassist" + i));
                ds = ds.join(comds, JoinType.LEFT).on(comField, comField)
                        .select(fields.toArray(new String[0]), new String[]{"masterid " + comField})
                        .finish();
            }
        }

        return ds;
    }

    @Override
    protected String getFormId() {
        return "gl_cashflow";
    }

    @Override
    protected LockKey getLockKey() {
        return LockKey.CashflowCal;
    }
}
