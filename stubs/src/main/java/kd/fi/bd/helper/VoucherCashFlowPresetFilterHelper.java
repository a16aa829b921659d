/*
 * Stand-in for the finance base-data module's cash-flow preset filter: the business definitions
 * that keep vouchers out of presetting on save. They are the setting
 * fi.bd.cashflow.preset.excluded, a comma-separated list of sourcetype/sourcebilltype pairs
 * (empty by default); a pair with an empty bill type matches vouchers with no source bill type.
 */
package kd.fi.bd.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.host.Settings;
import kd.sdk.fi.gl.extpoint.cashflow.VoucherPresetFilterParam;

public class VoucherCashFlowPresetFilterHelper {

    public static Set<VoucherPresetFilterParam> getExcludedDimensionsForSave() {
        Set<VoucherPresetFilterParam> excluded = new HashSet<>();
        for (String pair : Settings.get("fi.bd.cashflow.preset.excluded", "").split(",")) {
            if (!pair.trim().isEmpty()) {
                String[] parts = pair.trim().split("/", -1);
                String billType = parts.length > 1 && !parts[1].isEmpty() ? parts[1] : null;
                excluded.add(new VoucherPresetFilterParam(parts[0], billType));
            }
        }
        return excluded;
    }

    public static boolean isExcluded(Set<VoucherPresetFilterParam> excluded, VoucherPresetFilterParam param) {
        return excluded != null && excluded.contains(param);
    }
}
