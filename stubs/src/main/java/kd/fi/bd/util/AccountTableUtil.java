/* Stand-in for the finance base-data account-table utility: its licence check, which always answers "no licence". */
package kd.fi.bd.util;

public class AccountTableUtil {

    public static LicenseResult getHasLicense() {
        return new LicenseResult();
    }

    /** The answer of the licence check: never licensed here. */
    public static class LicenseResult {
        public boolean getHasLicense() {
            return false;
        }
    }
}
