/*
 * The operations that one tenant's voucher asks of the related voucher of another tenant, each
 * with the path of the other tenant's web API that carries it out.
 */
package kd.fi.gl.constant.voucher;

public enum VoucherOperationApi {
    /** Un-void the related voucher. */
    ENABLE("/v2/gl/voucher/enable"),
    /** Void the related voucher. */
    DISABLE("/v2/gl/voucher/disable");

    private final String apiUrl;

    VoucherOperationApi(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getApiUrl() {
        return apiUrl;
    }
}
