/*
 * Stand-in for the host platform's code rule: one row of t_bos_coderule (entity bos_coderule).
 * A number is the prefix and a serial of serialLength digits; the serial runs per group, the org
 * and the values of the entity fields the rule groups by. checkUnique makes the operation refuse a
 * number already used in the group; onlyForSubmit says the number counts from submit on.
 */
package kd.bos.coderule.api;

import java.util.List;

public class CodeRuleInfo {
    private final long id;
    private final String prefix;
    private final List<String> groupFields;
    private final int serialLength;
    private final boolean checkUnique;
    private final boolean onlyForSubmit;

    public CodeRuleInfo(long id, String prefix, List<String> groupFields, int serialLength, boolean checkUnique,
            boolean onlyForSubmit) {
        this.id = id;
        this.prefix = prefix;
        this.groupFields = groupFields;
        this.serialLength = serialLength;
        this.checkUnique = checkUnique;
        this.onlyForSubmit = onlyForSubmit;
    }

    public long getId() {
        return id;
    }

    public String getPrefix() {
        return prefix;
    }

    /** The keys of the entity fields whose values group the serial, e.g. ["book", "period"]. */
    public List<String> getGroupFields() {
        return groupFields;
    }

    public int getSerialLength() {
        return serialLength;
    }

    public boolean isCheckUnique() {
        return checkUnique;
    }

    public boolean isOnlyForSubmit() {
        return onlyForSubmit;
    }
}
