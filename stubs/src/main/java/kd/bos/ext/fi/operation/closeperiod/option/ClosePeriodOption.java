/* Stand-in for the finance extension's close-period options: the period the books reach by the close (option variable "reachperiod", a period id). */
package kd.bos.ext.fi.operation.closeperiod.option;

import kd.bos.dataentity.OperateOption;

public class ClosePeriodOption {
    public static final String REACH_PERIOD = "reachperiod";

    public static Long getReachPeriodId(OperateOption option) {
        String value = option.getVariableValue(REACH_PERIOD, "");
        return value.isEmpty() ? null : Long.valueOf(value);
    }
}
