/*
 * A typed view of one account (bd_accountview) for voucher validation. Besides the account's own
 * fields, it reads the account's accounting dimensions (checkitementry) into three lookups, keyed
 * by the dimension's flex field: every dimension in order, those that must be filled (with their
 * display names, for messages), and those that take detail (leaf) values only. create(dyn) reads
 * the dimensions; create(dyn, false) wraps the account without them, for an account referenced
 * from an entry, whose checks use the wrapper from the account cache instead. A null account gives
 * a null wrapper.
 */
package kd.fi.gl.voucher.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.wrap.DynWrapper;

public class AccountWrapper extends DynWrapper {
    public static final String SELECT_FIELDS = "id,number,name,masterid,accounttable,accounttype,dc,isleaf,"
            + "isassist,accheck,ismanual,isqty,iscash,isbank,iscashequivalent,isjournal,acctcurrency,"
            + "checkitementry.asstactitem,checkitementry.isrequire,checkitementry.isdetail";

    private final List<String> flexFieldList = new ArrayList<>();
    private final Map<String, String> requiredFlexs = new LinkedHashMap<>();
    private final Map<String, String> detailFlexs = new LinkedHashMap<>();

    private AccountWrapper(DynamicObject accountDyn, boolean initFlex) {
        super(accountDyn);
        if (initFlex) {
            readFlexes(accountDyn, "checkitementry", "asstactitem", flexFieldList, requiredFlexs, detailFlexs);
        }
    }

    public static AccountWrapper create(DynamicObject accountDyn) {
        return create(accountDyn, true);
    }

    public static AccountWrapper create(DynamicObject accountDyn, boolean initFlex) {
        return accountDyn == null ? null : new AccountWrapper(accountDyn, initFlex);
    }

    public String getNumber() {
        return getString("number");
    }

    public long getMasterId() {
        return getLong("masterid");
    }

    /** The balance direction: "1" debit, "-1" credit. */
    public String getDc() {
        return getString("dc");
    }

    /** The category code of the account's type (bd_accounttype.accounttype). */
    public String getAccountType() {
        return AccountType.getCategory(getLong("accounttype_id"));
    }

    public boolean isLeaf() {
        return getBoolean("isleaf");
    }

    public boolean isAccheck() {
        return getBoolean("accheck");
    }

    public boolean isJournal() {
        return getBoolean("isjournal");
    }

    /** A cash, bank or cash-equivalent account. */
    public boolean isCash() {
        return GLUtil.isCashAcct(getDyn());
    }

    public boolean isPl() {
        return GLUtil.isPLAcct(getDyn());
    }

    public boolean isBudget() {
        return AccountType.isBudgetProp(getAccountType());
    }

    /** Flex field to display name, for the dimensions that must have a value. */
    public Map<String, String> getRequiredFlexs() {
        return requiredFlexs;
    }

    public List<String> getFlexFieldList() {
        return flexFieldList;
    }

    /** Flex field to display name, for the dimensions that take detail values only. */
    public Map<String, String> getDetailFlexs() {
        return detailFlexs;
    }

    /**
     * Reads a dimension entry of a base-data object: each row references a dimension (whose
     * flexfield and name are read) and may carry the isrequire and isdetail flags; a null map skips
     * its flag.
     */
    static void readFlexes(DynamicObject dyn, String entryKey, String dimensionKey, List<String> fields,
            Map<String, String> required, Map<String, String> detail) {
        for (DynamicObject row : dyn.getDynamicObjectCollection(entryKey)) {
            DynamicObject dimension = row.getDynamicObject(dimensionKey);
            if (dimension == null) {
                continue;
            }
            String flexField = dimension.getString("flexfield");
            fields.add(flexField);
            if (required != null && row.getBoolean("isrequire")) {
                required.put(flexField, dimension.getString("name"));
            }
            if (detail != null && row.getBoolean("isdetail")) {
                detail.put(flexField, dimension.getString("name"));
            }
        }
    }
}
