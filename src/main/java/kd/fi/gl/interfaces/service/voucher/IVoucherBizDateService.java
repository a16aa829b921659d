/*
 * The business date of voucher entries: whether each entry carries its own business date, and how
 * two such dates compare.
 */
package kd.fi.gl.interfaces.service.voucher;

import java.util.Date;

public interface IVoucherBizDateService {

    /** True when every voucher entry must carry its own business date (ebizdate). */
    boolean isEntryBizDateEnabled();

    /** Compares the two dates by calendar day: negative, zero or positive. */
    int compareDate(Date date, Date other);
}
