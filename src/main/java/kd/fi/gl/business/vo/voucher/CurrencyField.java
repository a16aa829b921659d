/*
 * The currencies of a voucher entry whose amounts the checks compare: the base (local) currency
 * and the original currency, each with the name messages show.
 */
package kd.fi.gl.business.vo.voucher;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.GLApp;

public enum CurrencyField {
    LOCAL("本位币", "CurrencyField_0"), ORIGINAL("原币", "CurrencyField_1");

    private final String desc;
    private final String resKey;

    CurrencyField(String desc, String resKey) {
        this.desc = desc;
        this.resKey = resKey;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, resKey, GLApp.instance.oppluginModule());
    }
}
