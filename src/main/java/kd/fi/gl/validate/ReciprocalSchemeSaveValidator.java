/*
 * Checks a reciprocal (write-off) scheme before it is saved. Each scheme must first have a number,
 * name, verification order and write-off way. Its number must not be used by another scheme that
 * the same organisation can see under the same account table. It must also not overlap another
 * scheme's accounts, currencies and compatible write-off way. Both checks run as database queries.
 * When the number check passes, the scheme's status is set to "C" before the overlap check runs.
 */
package kd.fi.gl.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;

public class ReciprocalSchemeSaveValidator extends AbstractValidator {
    private static final String ENTITY_NAME = "gl_reciprocal_scheme";


    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dyn = dataEntity.getDataEntity();
            if (dyn != null) {
                // If a required field is empty, the uniqueness checks are skipped, because they
                // filter on number and write-off way.
                if (StringUtils.isEmpty(dyn.getString("number")))
                    continue;
                if (StringUtils.isEmpty(dyn.getString("name")))
                    continue;
                if (StringUtils.isEmpty(dyn.getString("verifiorder")))
                    continue;
                if (StringUtils.isEmpty(dyn.getString("writeoffway")))
                    continue;

                //基本信息的唯一性校验
                int size = checkNumberUnique(dyn);
                // A count above zero means another scheme with this number already exists in
                // scope, and the error message names the number and the organisation.
                String number = dyn.getString("number");
                String orgName = dyn.getDynamicObject("useorg").getString("name");
                if (size > 0) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("编号为%1$s的核销方案已在%2$s组织中存在。",
                            "ReciprocalSchemeSaveValidator_0", "fi-gl-opplugin", new Object[0]), number, orgName));
                    continue;
                }
                //方案状态赋值
                dyn.set("status", "C");

                //校验（科目、币种、方案）唯一性
                Long id = dyn.getLong("id");
                // The organisation and account table ids bound the overlap search to schemes in
                // the same scope as this one.
                Long orgid = dyn.getDynamicObject("useorg").getLong("id");
                Long accounttableid = dyn.getDynamicObject("accounttable").getLong("id");
                DynamicObjectCollection accountDyns = dyn.getDynamicObjectCollection("account");
                // The selected accounts and currencies are multi-select base data, so their ids
                // are read from each row's fbasedataid_id and gathered into sets, which drops
                // duplicates.
                Set<String> accountSet = new HashSet<>();
                for (DynamicObject account : accountDyns) {
                    accountSet.add(account.getString("fbasedataid_id"));
                }

                DynamicObjectCollection currencyDyns = dyn.getDynamicObjectCollection("currency");
                Set<String> currencySet = new HashSet<>();
                for (DynamicObject currency : currencyDyns) {
                    currencySet.add(currency.getString("fbasedataid_id"));
                }
                String writeoffWay = dyn.getString("writeoffway");

                // A non-null result is an existing scheme that conflicts with this one.
                DynamicObject scheme = getScheme(accountSet, currencySet, id, orgid, accounttableid, writeoffWay);
                if (scheme != null) {
                    String schemeName = scheme.getString("name");
                    String accountid = scheme.getString("accountid");
                    // 方案未设置科目时没有科目可查
                    DynamicObject account = StringUtils.isEmpty(accountid) ? null : QueryServiceHelper.queryOne("bd_accountview", "name", new QFilter[]{new QFilter("id", QCP.equals, Long.valueOf(accountid))});
                    // The account is null when the conflicting scheme has no account or its
                    // account id finds no row; then the error names only the scheme.
                    if (account != null) {
                        String accountname = account.getString("name");
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s科目已经存在%2$s方案中，不能保存。",
                                "ReciprocalSchemeSaveValidator_1", "fi-gl-opplugin", new Object[0]), accountname, schemeName));
                    } else {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("已经存在%s方案中，不能保存。",
                                "ReciprocalSchemeSaveValidator_2", "fi-gl-opplugin", new Object[0]), schemeName));
                    }
                }
            }
        }
    }

    /**
     * Returns how many other schemes share this number. The base-data filter limits the query to
     * schemes the organisation can see, the account table filter keeps the same chart of accounts,
     * and the id filter leaves out the scheme's own saved row. The result is 0 when the query
     * returns null.
     */
    private int checkNumberUnique(DynamicObject dyn) {
        int size = 0;
        Long id = dyn.getLong("id");
        String number = dyn.getString("number");
        DynamicObject org = dyn.getDynamicObject("useorg");
        DynamicObject accounttable = dyn.getDynamicObject("accounttable");
        QFilter numberFilter = new QFilter("number", "=", number);
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(ENTITY_NAME, org.getLong("id"));
        QFilter idFilter = new QFilter("id", "!=", id);
        QFilter idTableFilter = new QFilter("accounttable.id", "=", accounttable.getLong("id"));
        DynamicObjectCollection schemes = QueryServiceHelper.query(ENTITY_NAME, "id", new QFilter[]{numberFilter, orgFilter, idFilter, idTableFilter});
        if (schemes != null)
            size = schemes.size();
        return size;
    }

    /**
     * Finds one existing scheme in the same organisation scope and account table that conflicts on
     * accounts, currencies and write-off way, or null if there is none. The account and currency
     * ids arrive as strings and are parsed to longs, so a non-numeric id throws
     * NumberFormatException.
     */
    private DynamicObject getScheme(Set<String> accountSet, Set<String> currencySet, Long id, Long orgId, Long accounttableid, String writeoffWay) {
        List<Long> accountIds = accountSet.stream().mapToLong(x -> Long.parseLong(x)).boxed().collect(Collectors.toList());
        List<Long> currencyIds = currencySet.stream().mapToLong(x -> Long.parseLong(x)).boxed().collect(Collectors.toList());
        QFilter accountFilter = null;
        QFilter currencyFilter = null;
        QFilter idFilter = null;
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(ENTITY_NAME, orgId);
        QFilter accountTableFilter = new QFilter("accounttable", QCP.equals, accounttableid);
        // An id of 0 marks a scheme that has never been saved, so there is no row of its own to
        // exclude.
        if (id != 0L) {
            idFilter = new QFilter("id", "!=", id);
        }

        // An empty selection matches only schemes that also have none. For example, with no
        // accounts and currencies {7}, it matches schemes without accounts that include currency
        // 7. A non-empty selection matches schemes sharing at least one id.
        if (accountIds.isEmpty() && currencyIds.isEmpty()) {
            accountFilter = new QFilter("account.fbasedataid", QCP.is_null, null);
            currencyFilter = new QFilter("currency.fbasedataid", QCP.is_null, null);
        } else if (accountIds.isEmpty() && !currencyIds.isEmpty()) {
            accountFilter = new QFilter("account.fbasedataid", QCP.is_null, null);
            currencyFilter = new QFilter("currency.fbasedataid", QCP.in, currencyIds);
        } else if (!accountIds.isEmpty() && currencyIds.isEmpty()) {
            accountFilter = new QFilter("account.fbasedataid", QCP.in, accountIds);
            currencyFilter = new QFilter("currency.fbasedataid", QCP.is_null, null);
        } else {
            accountFilter = new QFilter("account.fbasedataid", QCP.in, accountIds);
            currencyFilter = new QFilter("currency.fbasedataid", QCP.in, currencyIds);
        }

        // Write-off way "0" conflicts with every way, and every way conflicts with "0". So "1"
        // searches {0,1}, "2" searches {0,2}, "0" searches {0,1,2}, and any other value searches
        // only {0}.
        List<String> writeoffWayList = new ArrayList<>(3);
        writeoffWayList.add("0");
        if (writeoffWay.equals("1")) {
            writeoffWayList.add("1");
        } else if (writeoffWay.equals("2")) {
            writeoffWayList.add("2");
        } else if (writeoffWay.equals("0")) {
            writeoffWayList.add("1");
            writeoffWayList.add("2");
        }
        QFilter writeoffWayFilter = new QFilter("writeoffway", QCP.in, writeoffWayList);

        // The query also selects one account of the matched scheme as accountid, which the caller
        // uses to name the account in the error.
        DynamicObject scheme = QueryServiceHelper.queryOne("gl_reciprocal_scheme", "name,account.fbasedataid accountid", new QFilter[]{accountFilter, idFilter, currencyFilter, orgFilter, accountTableFilter, writeoffWayFilter});
        return scheme;
    }
}
