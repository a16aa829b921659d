/*
 * A thin view over one DynamicObject. The getters read the wrapped object on every call;
 * getDynWrapper wraps a referenced object, or returns null when the reference is empty. Subclasses
 * build typed views (voucher header, entry, account, cash-flow item) on top of it and may override
 * setDynamicObject to refresh what they cache from a reference.
 */
package kd.fi.gl.wrap;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class DynWrapper {
    private final DynamicObject dyn;

    public DynWrapper(DynamicObject dyn) {
        this.dyn = dyn;
    }

    public DynamicObject getDyn() {
        return dyn;
    }

    public int getInt(String key) {
        return dyn.getInt(key);
    }

    public long getLong(String key) {
        return dyn.getLong(key);
    }

    public String getString(String key) {
        return dyn.getString(key);
    }

    public boolean getBoolean(String key) {
        return dyn.getBoolean(key);
    }

    public BigDecimal getBigDecimal(String key) {
        return dyn.getBigDecimal(key);
    }

    public Date getDate(String key) {
        return dyn.getDate(key);
    }

    public DynamicObject getDynamicObject(String key) {
        return dyn.getDynamicObject(key);
    }

    public DynWrapper getDynWrapper(String key) {
        DynamicObject ref = dyn.getDynamicObject(key);
        return ref == null ? null : new DynWrapper(ref);
    }

    public void set(String key, Object value) {
        dyn.set(key, value);
    }

    public void setDynamicObject(String key, DynamicObject value) {
        dyn.set(key, value);
    }
}
