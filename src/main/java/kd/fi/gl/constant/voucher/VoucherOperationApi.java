/*
 * The web APIs of a linked tenant's general ledger that replay a voucher operation there: marking
 * and unmarking errors, the integration status, voiding (DISABLE) and restoring (ENABLE).
 */
package kd.fi.gl.constant.voucher;

public enum VoucherOperationApi {
    MARK_ERROR("/v2/gl/voucher/markError"),
    CANCEL_MARK_ERROR("/v2/gl/voucher/cancelMarkError"),
    SYN_STATUS("/v2/gl/voucher/synStatus"),
    DISABLE("/v2/gl/voucher/disable"),
    ENABLE("/v2/gl/voucher/enable");

    private final String apiUrl;

    VoucherOperationApi(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getApiUrl() {
        return apiUrl;
    }
}
