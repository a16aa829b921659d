/*
 * Holds the input of the status-sync step in one of two forms, chosen by constructor: local
 * voucher ids, or a ready table of tenant, remote voucher id and status.
 */
package kd.fi.gl.voucher.dtxservice;

import com.google.common.collect.Table;

import java.util.Set;

import kd.bos.kdtx.common.Param;
import kd.fi.gl.voucher.vo.TenantKey;

/**
 * @description: 凭证集成状态变更的事务的参数
 */
public class VoucherSynStatusParam implements Param {
    /** 本地凭证Id集合*/
    Set<Long> voucherIdSet;

    /**
     * Table key1：租户，key2 凭证ID value：
     * 凭证集成状态
     */
    Table<TenantKey, Long, Integer> vchIdToSynStatusTable;

    /**
     * Leaves the table null until the service fills it from these ids.
     */
    public VoucherSynStatusParam(Set<Long> voucherIdSet) {
        this.voucherIdSet = voucherIdSet;
    }

    /**
     * Leaves the id set null, so the service uses this table as supplied.
     */
    public VoucherSynStatusParam(Table<TenantKey, Long, Integer> vchIdToSynStatusTable) {
        this.vchIdToSynStatusTable = vchIdToSynStatusTable;
    }

    public Set<Long> getVoucherIdSet() {
        return voucherIdSet;
    }

    public void setVoucherIdSet(Set<Long> voucherIdSet) {
        this.voucherIdSet = voucherIdSet;
    }

    public Table<TenantKey, Long, Integer> getVchIdToSynStatusTable() {
        return vchIdToSynStatusTable;
    }

    public void setVchIdToSynStatusTable(Table<TenantKey, Long, Integer> vchIdToSynStatusTable) {
        this.vchIdToSynStatusTable = vchIdToSynStatusTable;
    }

    @Override
    public String toString() {
        return "VoucherSynStatusParam{" + "vchIdToSynStatusTable=" + vchIdToSynStatusTable + '}';
    }
}
