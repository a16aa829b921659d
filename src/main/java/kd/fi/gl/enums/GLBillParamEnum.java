/*
 * The general ledger's bill parameters that work as switches or lists: each constant names its
 * parameter key and default, and reads the value through the bill-parameter service.
 */
package kd.fi.gl.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.fi.bd.util.BillParamUtil;

public enum GLBillParamEnum {
    /** When on, saving a voucher leaves its cash-flow items as entered instead of trimming them. */
    VOUCHER_CASHFLOW_SAVEFIX_SKIP("fi.gl.voucher.cashflow.savefix.skip", "false"),
    /** When off, voucher operations take no account-table share locks. */
    VOCUHER_LOCK_VALIDATOR_ENABLE("fi.gl.voucher.lockvalidator.enable", "true"),
    /** Value-source entities (comma-separated) whose disabled values are not rejected on entries. */
    DISABLED_CHECK_EXCLUDED_VALUESOURCES("fi.gl.flex.disabledcheck.excludedvaluesources", ""),
    /** When on, reopening a period opens it again beside the current period instead of moving the book back. */
    OPEN_PERIOD("fi.gl.closeperiod.openperiod", "false");

    private static final String GL_APP_ID = "83bfebc8000017ac";

    private final String key;
    private final String defaultValue;

    GLBillParamEnum(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public boolean getBooleanValue() {
        return BillParamUtil.getBooleanValue(GL_APP_ID, key, Boolean.parseBoolean(defaultValue));
    }

    /** The comma-separated value as a list, blanks dropped. */
    public List<String> getListValue() {
        return Arrays.stream(BillParamUtil.getStringValue(GL_APP_ID, key, defaultValue).split(","))
                .map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }
}
