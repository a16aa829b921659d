/*
 * Exposes an operation's option variables as typed voucher flags. Some flags count as set when the
 * key is present at all, whatever its value. Others parse a stored string, defaulting to false.
 * One is a comma-separated set defaulting to "1". Two static switches read a bill parameter that
 * defaults to true when unset.
 */
package kd.fi.gl.voucher.option;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.validate.bigdata.OptionWrapper;

public class VoucherOption extends OptionWrapper{

	public VoucherOption(OperateOption option) {
		super(option);
	}
	
	/**
	 * Only the presence of the key matters, so even a stored "false" makes this return true.
	 */
	public boolean noVerifyBal() {
		return containsVariable("noVerifyBal");
	}
	
	public boolean isIgnorePeriod() {
		return containsVariable("ignorePeriod");
	}
	
 	public boolean existsCurrentAccount() {
 		String value = getVariableValue("existsCurrentAccount", Boolean.FALSE.toString());
 		return Boolean.parseBoolean(value);
	}
 	
 	/**
 	 * Stores the string "true", so any later existsCurrentAccount call on the same option returns
 	 * true.
 	 */
 	public void markExistsCurrentAccount() {
 		setVariableValue("existsCurrentAccount", Boolean.TRUE.toString());
 	}
 	
 	public boolean isIgnoreMainCFItemCheck() {
		return Boolean.parseBoolean(getVariableValue("ignoreMainCFItemCheck", "false"));
	}
 	
 	public boolean isSkipSendingNotice() {
 		return Boolean.parseBoolean(getVariableValue("skipSendingNotice", "false"));
 	}
 	
 	/**
 	 * Splits the stored value on commas, so "1,2" yields {"1","2"}; without the variable the
 	 * result is {"1"}.
 	 */
 	public Set<String> ignoreNoticeSourceTypes() {
 		String ignoreNoticeSourceTypes = getVariableValue("ignoreNoticeSourceTypes", "1");
 		return Sets.newHashSet(ignoreNoticeSourceTypes.split(","));
 	}
 	
	/**
	 * This and checkBalLog read the same parameter group with different keys and need no operation
	 * option.
	 */
	public static boolean enablePriceCheck() {
		return BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.voucher.checkPrice", true);
	}
	
    public static boolean checkBalLog() {
		return BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.voucher.checklog", true);
	}

	public boolean isIgnoreManual() {
		return Boolean.parseBoolean(getVariableValue("ignoreManual",Boolean.FALSE.toString()));
	}
}
