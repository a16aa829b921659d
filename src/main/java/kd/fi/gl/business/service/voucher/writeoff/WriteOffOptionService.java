/*
 * The dates the reversal dialog chose: the operation's option variable "writeoffbookeddate" holds,
 * as JSON, per source voucher id its "bookeddate", "bizdate" (yyyy-MM-dd) and "period" (id).
 * Sources without an entry get the dates the reversal works out itself.
 */
package kd.fi.gl.business.service.voucher.writeoff;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.fi.gl.business.vo.voucher.BookedDate;

public class WriteOffOptionService {

    public static Map<Long, BookedDate> getBookedDate(OperateOption option) {
        Map<Long, BookedDate> dates = new HashMap<>();
        if (option == null || !option.containsVariable("writeoffbookeddate")) {
            return dates;
        }
        JSONObject bySource = JSON.parseObject(option.getVariableValue("writeoffbookeddate"));
        for (String sourceId : bySource.keySet()) {
            JSONObject date = bySource.getJSONObject(sourceId);
            dates.put(Long.valueOf(sourceId), new BookedDate(date.getDate("bookeddate"),
                    date.getDate("bizdate") != null ? date.getDate("bizdate") : date.getDate("bookeddate"), date.getLongValue("period")));
        }
        return dates;
    }
}
