/*
 * Holds the input of the operation-replay step: a table from tenant and operation API to the
 * voucher ids to send. The field is package-private, so classes in this package can also read or
 * replace it directly, not only through the accessors.
 */
package kd.fi.gl.voucher.dtxservice;

import com.google.common.collect.Table;

import java.util.Collection;

import kd.bos.kdtx.common.Param;
import kd.fi.gl.constant.voucher.VoucherOperationApi;
import kd.fi.gl.voucher.vo.TenantKey;

public class VoucherSynOperationParam implements Param {
    /**
     * Table key1：租户，key2 业务操作接口，value：
     * 凭证Id集合
     */
    Table<TenantKey, VoucherOperationApi, Collection<Long>> operationToVchIdTable;

    public VoucherSynOperationParam(Table<TenantKey, VoucherOperationApi, Collection<Long>> operationToVchIdTable) {
        this.operationToVchIdTable = operationToVchIdTable;
    }

    public Table<TenantKey, VoucherOperationApi, Collection<Long>> getOperationToVchIdTable() {
        return operationToVchIdTable;
    }

    public void setOperationToVchIdTable(Table<TenantKey, VoucherOperationApi, Collection<Long>> operationToVchIdTable) {
        this.operationToVchIdTable = operationToVchIdTable;
    }

    @Override
    public String toString() {
        return "VoucherSynOperationParam{" + "operationToVchIdTable=" + operationToVchIdTable + '}';
    }
}
