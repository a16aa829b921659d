/* Stand-in for the host platform's licence service: no licence can be had here, so every check refuses. */
package kd.bos.license;

public class LicenseServiceHelper {

    /** Whether the current tenant holds a licence for the feature: never. */
    public static boolean checkLicense(String feature) {
        return false;
    }
}
