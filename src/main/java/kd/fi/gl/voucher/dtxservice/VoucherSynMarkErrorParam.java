/*
 * Carries the mark-error step's input: a table whose rows are tenants and whose cells map remote
 * voucher ids to error text. The service reads it row by row, making one web call per tenant.
 */
package kd.fi.gl.voucher.dtxservice;

import com.google.common.collect.Table;

import kd.bos.kdtx.common.Param;
import kd.fi.gl.voucher.vo.TenantKey;

/**
 * @description: 凭证集成标志远程错误的事务的参数
 */

public class VoucherSynMarkErrorParam implements Param {

    /**
     * Table key1：租户，key2 凭证ID value：
     * 错误信息
     */
    private Table<TenantKey, Long, String> markErrorTable;

    /**
     * Stored as given, with no null check; a null table makes the service fail inside its try
     * block with NoRetryException.
     */
    public VoucherSynMarkErrorParam(Table<TenantKey, Long, String> markErrorTable) {
        this.markErrorTable = markErrorTable;
    }

    public Table<TenantKey, Long, String> getMarkErrorTable() {
        return markErrorTable;
    }

    public void setMarkErrorTable(Table<TenantKey, Long, String> markErrorTable) {
        this.markErrorTable = markErrorTable;
    }

    @Override
    public String toString() {
        return "VoucherSynMarkErrorParam{" + "markErrorTable=" + markErrorTable + '}';
    }
}
