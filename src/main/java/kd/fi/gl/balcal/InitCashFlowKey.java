/*
 * The combination an opening cash flow (gl_initcashflow) stands for: org, book type, cash-flow
 * item master id, assist group, original currency and the common-assist values in table order.
 */
package kd.fi.gl.balcal;

import java.util.List;
import java.util.Objects;

public class InitCashFlowKey {
    private final long org;
    private final long bookType;
    private final long cfItemMasterId;
    private final long assgrp;
    private final long oriCurrency;
    private final List<Long> comassists;

    public InitCashFlowKey(long org, long bookType, long cfItemMasterId, long assgrp, long oriCurrency, List<Long> comassists) {
        this.org = org;
        this.bookType = bookType;
        this.cfItemMasterId = cfItemMasterId;
        this.assgrp = assgrp;
        this.oriCurrency = oriCurrency;
        this.comassists = comassists;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof InitCashFlowKey)) {
            return false;
        }
        InitCashFlowKey k = (InitCashFlowKey) o;
        return org == k.org && bookType == k.bookType && cfItemMasterId == k.cfItemMasterId && assgrp == k.assgrp
                && oriCurrency == k.oriCurrency && comassists.equals(k.comassists);
    }

    @Override
    public int hashCode() {
        return Objects.hash(org, bookType, cfItemMasterId, assgrp, oriCurrency, comassists);
    }
}
