/* Stand-in for the finance base-data module's application lookup: the general ledger's forms (gl_*) belong to its application id. */
package kd.fi.bd.service.balance;

public class AppHelper {
    private static final String GL_APP_ID = "83bfebc8000017ac";

    public static String getAppIdByFormId(String formId) {
        return formId.startsWith("gl_") ? GL_APP_ID : null;
    }
}
