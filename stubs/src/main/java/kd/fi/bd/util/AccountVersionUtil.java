/* Stand-in for the finance base-data account-version utility: the dates that bound every account version (the first start date and the open end date). */
package kd.fi.bd.util;

import java.util.Date;

public class AccountVersionUtil {

    public static Date getInitBeginDate() {
        return new Date(0L);
    }

    public static Date getEndDate() {
        return new Date(253402214400000L);
    }
}
