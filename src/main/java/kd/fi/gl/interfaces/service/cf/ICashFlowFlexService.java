/*
 * Cash-flow item dimensions: whether an org takes the main cash-flow item's dimension values
 * (maincfassgrp) from the entry account's dimension values when a voucher is saved.
 */
package kd.fi.gl.interfaces.service.cf;

public interface ICashFlowFlexService {

    boolean isGetFromAccountFlexValueEnable(long orgId);
}
