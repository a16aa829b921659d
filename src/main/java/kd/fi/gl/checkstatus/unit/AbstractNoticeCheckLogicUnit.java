/*
 * A unit of the notice check chain. Units mark notices as checked when they offset each other: a
 * pair with opposite original amounts, or a group whose original (same currency) or local amounts
 * sum to zero, in each case between the same sending and receiving orgs on the same item. Notices
 * already checked are left out of later comparisons.
 */
package kd.fi.gl.checkstatus.unit;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.fi.gl.checkstatus.checkinfo.AbstractNotice;
import kd.fi.gl.checkstatus.checkinfo.NoticeCheckContext;

public abstract class AbstractNoticeCheckLogicUnit {

    protected abstract void excute(NoticeCheckContext checkContext);

    /** Runs this unit on the check's notices. */
    public void check(NoticeCheckContext checkContext) {
        excute(checkContext);
    }

    /** Marks pairs of notices whose original amounts offset each other. */
    protected void singleSelfCheck(List<AbstractNotice> notices) {
        for (AbstractNotice notice : notices) {
            if (notice.isChecked()) {
                continue;
            }
            for (AbstractNotice other : notices) {
                if (other != notice && !other.isChecked() && other.getOriKey().equals(notice.getOriKey())
                        && other.getSignedAmount().add(notice.getSignedAmount()).signum() == 0) {
                    notice.setChecked(true);
                    other.setChecked(true);
                    break;
                }
            }
        }
    }

    /** Marks each group of two or more notices in one currency whose original amounts sum to zero. */
    protected void mulSelfOriCheck(List<AbstractNotice> notices) {
        groupCheck(notices, AbstractNotice::getOriKey, AbstractNotice::getSignedAmount);
    }

    /** Marks each group of two or more notices whose local amounts sum to zero. */
    protected void mulSelfLocCheck(List<AbstractNotice> notices) {
        groupCheck(notices, AbstractNotice::getLocKey, AbstractNotice::getSignedLocalAmount);
    }

    private static void groupCheck(List<AbstractNotice> notices, Function<AbstractNotice, List<Long>> key,
            Function<AbstractNotice, BigDecimal> amount) {
        Map<List<Long>, List<AbstractNotice>> groups = notices.stream().filter(x -> !x.isChecked())
                .collect(Collectors.groupingBy(key, LinkedHashMap::new, Collectors.toList()));
        for (List<AbstractNotice> group : groups.values()) {
            if (group.size() > 1 && group.stream().map(amount).reduce(BigDecimal.ZERO, BigDecimal::add).signum() == 0) {
                group.forEach(x -> x.setChecked(true));
            }
        }
    }
}
