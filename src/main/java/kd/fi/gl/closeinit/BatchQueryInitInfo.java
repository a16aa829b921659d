/*
 * Gathers a batch of opening balances (gl_initbalance) for one query of the stored rows: the ids
 * of each combination field, and each row's combination key mapped to its id. The key reads
 * "org-booktype-accounttable-account master id-assgrp-currency-measureunit" followed by
 * "-<comassist1>" to "-<comassist<assistSize>>"; a later row with the same key wins.
 */
package kd.fi.gl.closeinit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.constant.InitBalance;

public class BatchQueryInitInfo {
    /**
     * The number of comassist fields added to each key. Rows that differ only in comassist fields
     * beyond this count share a key, so the later row's id replaces the earlier one.
     */
    private final int assistSize;
    /**
     * Each set holds the distinct ids of one field across all added rows, so a set can be much
     * smaller than the batch.
     */
    private final Set<Long> orgIds = new HashSet<>();
    private final Set<Long> bookType = new HashSet<>();
    private final Set<Long> accountTable = new HashSet<>();
    private final Set<Long> accounts = new HashSet<>();
    private final Set<Long> assgrps = new HashSet<>();
    private final Set<Long> currencys = new HashSet<>();
    private final Set<Long> measureunits = new HashSet<>();
    /**
     * Maps each combination key to the id of the gl_initbalance row that last had that key.
     */
    private final Map<String, Long> keyMap = new HashMap<>();

    public BatchQueryInitInfo(int assistSize) {
        this.assistSize = assistSize;
    }

    public void add(DynamicObject initBalance) {
        long org = initBalance.getLong(InitBalance.id_("org"));
        long bt = initBalance.getLong(InitBalance.id_("booktype"));
        long table = initBalance.getLong(InitBalance.id_("accounttable"));
        // The account is read by its master id, not by the row's own account id, both in its set
        // and in the key.
        long account = initBalance.getLong("account.masterid");
        long assgrp = initBalance.getLong(InitBalance.id_("assgrp"));
        long currency = initBalance.getLong(InitBalance.id_("currency"));
        long unit = initBalance.getLong(InitBalance.id_("measureunit"));
        orgIds.add(org);
        bookType.add(bt);
        accountTable.add(table);
        accounts.add(account);
        assgrps.add(assgrp);
        currencys.add(currency);
        measureunits.add(unit);
        // For example, org 1, book type 2, table 3, account 4, assgrp 0, currency 5 and unit 0
        // give "1-2-3-4-0-5-0". Currency comes after assgrp here, which is not the order of
        // BatchInitInfo's dimensions.
        StringBuilder key = new StringBuilder(org + "-" + bt + "-" + table + "-" + account + "-" + assgrp + "-" + currency + "-" + unit);
        // The loop counts from 1 through assistSize, so with an assistSize of 0 no suffix is
        // added. With comassists 7 and 0, the key above becomes "1-2-3-4-0-5-0-7-0".
        for (int i = 1; i <= assistSize; i++) {
            key.append("-").append(initBalance.getLong(InitBalance.id_("comassist" + i)));
        }
        keyMap.put(key.toString(), initBalance.getLong("id"));
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public Set<Long> getBookType() {
        return bookType;
    }

    public Set<Long> getAccountTable() {
        return accountTable;
    }

    public Set<Long> getAccounts() {
        return accounts;
    }

    public Set<Long> getAssgrps() {
        return assgrps;
    }

    public Set<Long> getCurrencys() {
        return currencys;
    }

    public Set<Long> getMeasureunits() {
        return measureunits;
    }

    /**
     * The getters return the live collections, not copies, so changes made by a caller show up
     * here.
     */
    public Map<String, Long> getKeyMap() {
        return keyMap;
    }
}
