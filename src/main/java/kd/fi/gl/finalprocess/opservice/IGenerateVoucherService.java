/*
 * A service that generates the vouchers of one period-end scheme, and after they are saved
 * writes back what it recorded against them.
 */
package kd.fi.gl.finalprocess.opservice;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.finalprocess.info.GenerateVoucherReslutInfo;

public interface IGenerateVoucherService {

    List<VoucherInfo> generateVoucher(DynamicObject scheme, OperateOption option);

    void writeBack(List<GenerateVoucherReslutInfo> generateSuccessResults);
}
