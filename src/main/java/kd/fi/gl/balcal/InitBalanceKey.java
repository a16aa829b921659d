/*
 * The combination an opening balance (gl_initbalance) stands for: org, book type, account table,
 * account, assist group, currency, measure unit and the common-assist values. Two rows with the
 * same combination are equal.
 */
package kd.fi.gl.balcal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.constant.InitBalance;

public class InitBalanceKey {
    private static final String[] FIELDS = {"org", "booktype", "accounttable", "account", "assgrp", "currency", "measureunit"};

    private final List<Long> ids = new ArrayList<>();

    public InitBalanceKey(DynamicObject initBalance) {
        for (String field : FIELDS) {
            ids.add(initBalance.getLong(InitBalance.id_(field)));
        }
        ComAssistTable.getMaxCommonAssistKeys().forEach(key -> ids.add(initBalance.getLong(InitBalance.id_(key))));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof InitBalanceKey && ids.equals(((InitBalanceKey) o).ids);
    }

    @Override
    public int hashCode() {
        return ids.hashCode();
    }
}
