/*
 * Builds a grouping key from the ids of the balanced common assist dimensions. Both row kinds read
 * the same column names, taken from the table's balanced keys, so a balance row and a cash-flow
 * row fall into one group when every dimension id agrees. The key is an ArrayList of those ids, so
 * its equality and hash come from element-wise list comparison. Its description pairs the ids by
 * position with the table's balanced CommonAssist definitions. It then loads each value's display
 * name.
 */
package kd.fi.gl.opplugin.closeinit.cashflow.sumkey.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringJoiner;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.util.MultiLangPunc;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.opplugin.closeinit.cashflow.sumkey.ICloseInitSumKey;
import kd.fi.gl.opplugin.closeinit.cashflow.sumkey.ICloseInitSumKeyCalc;
import kd.fi.gl.util.GLApp;

public class ComAssistCloseInitSumKeyCalc implements ICloseInitSumKeyCalc<ComAssistCloseInitSumKeyCalc.ComAssistCloseInitSumKey> {
    /**
     * Supplies both the column names read from rows and the CommonAssist metadata used to describe
     * a key.
     */
    private final ComAssistTable comAssistTable;

    public ComAssistCloseInitSumKeyCalc(ComAssistTable comAssistTable) {
        this.comAssistTable = comAssistTable;
    }

    @Override
    public ComAssistCloseInitSumKey calcBalanceKey(Row balanceRow) {
        ComAssistCloseInitSumKey comAssistCloseInitSumKey = new ComAssistCloseInitSumKey();
        // Iteration order fixes element order, so two keys are equal only when they hold the same
        // ids in the same positions.
        for (String balancedCommonAssistKey : comAssistTable.getBalancedCommonAssistKeys()) {
            comAssistCloseInitSumKey.add(balanceRow.getLong(balancedCommonAssistKey));
        }
        return comAssistCloseInitSumKey;
    }

    @Override
    public ComAssistCloseInitSumKey calcInitCashFlowKey(Row initCashFlowRow) {
        ComAssistCloseInitSumKey comAssistCloseInitSumKey = new ComAssistCloseInitSumKey();
        for (String balancedCommonAssistKey : comAssistTable.getBalancedCommonAssistKeys()) {
            comAssistCloseInitSumKey.add(initCashFlowRow.getLong(balancedCommonAssistKey));
        }
        return comAssistCloseInitSumKey;
    }

    /**
     * Non-static so the description can reach the enclosing table; equals and hashCode are
     * inherited from ArrayList.
     */
    public class ComAssistCloseInitSumKey extends ArrayList<Long> implements ICloseInitSumKey {

        private ComAssistCloseInitSumKey() {
            // The capacity of 3 is only a sizing hint; more dimensions still fit.
            super(3);
        }

        @Override
        public String getDesctiption() {
            // The result has a localized label prefix, comma-separated pairs, and a trailing comma
            // suffix.
            java.util.StringJoiner result = new java.util.StringJoiner(MultiLangPunc.comma(),
                    ResManager.loadKDString("平衡公共维度：", "ComAssistCloseInitSumKey_0", GLApp.instance.oppluginModule()),
                    MultiLangPunc.comma());
            Iterator<CommonAssist> commonAssistIterator = comAssistTable.getBalancedCommonAssists().iterator();
            Iterator<Long> comAssistIdIterator = iterator();

            // Stops at the shorter sequence, so surplus ids or assists are silently left out of
            // the text.
            while (comAssistIdIterator.hasNext() && commonAssistIterator.hasNext()) {
                final CommonAssist commonAssist = commonAssistIterator.next();
                final Long comAssistId = comAssistIdIterator.next();
                // Each value's source entity supplies the property that holds its display name,
                // and that name is then read through the cache, one lookup per dimension.
                final String nameProperty = ((BasedataEntityType) EntityMetadataCache.getDataEntityType(commonAssist.getValueSource())).getNameProperty();
                final String comAssistValueName = BusinessDataServiceHelper
                        .loadSingleFromCache(comAssistId, commonAssist.getValueSource(), nameProperty).getString(nameProperty);
                result.add(String.format("%s=%s", commonAssist.getName(), comAssistValueName));
            }
            return result.toString();
        }
    }
}
