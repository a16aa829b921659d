/* Stand-in for the finance base-data utility: whether a date lies in a range (a null bound is open). */
package kd.fi.bd.util;

import java.util.Date;

public class BDUtil {

    public static boolean dateInRange(Date date, Date start, Date end) {
        return (start == null || !date.before(start)) && (end == null || !date.after(end));
    }
}
