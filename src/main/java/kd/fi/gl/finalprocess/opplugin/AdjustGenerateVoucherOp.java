/*
 * The generate-voucher operation of exchange-adjustment schemes: after the operation, each scheme
 * in turn gets its vouchers generated, saved through the voucher save operation, and its
 * adjustment log written back against the saved vouchers. The progress counters that the
 * generation reads (schemes in all, schemes done) are kept under the option's pageid; the vouchers
 * are saved as system-made (sysvoucher), so they get numbers from the code rule. A scheme
 * that has nothing to adjust, or whose vouchers are refused, reports the message on its own id.
 */
package kd.fi.gl.finalprocess.opplugin;

import java.util.Collections;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.finalprocess.info.GenerateVoucherReslutInfo;
import kd.fi.gl.finalprocess.opservice.AdjustGenerateVoucherService;

public class AdjustGenerateVoucherOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] schemes = e.getDataEntities();
        String pageId = getOption().getVariableValue("pageid", "");
        DistributeSessionlessCache progressCache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(CacheKeyUtil.getAcctId() + ":" + "FPCreateVoucher");
        progressCache.put(pageId + "amountScheme", String.valueOf(schemes.length));
        for (int i = 0; i < schemes.length; i++) {
            DynamicObject scheme = schemes[i];
            progressCache.put(pageId + "completeScheme", String.valueOf(i));
            AdjustGenerateVoucherService service = new AdjustGenerateVoucherService();
            try {
                List<VoucherInfo> voucherInfos = service.generateVoucher(scheme, getOption());
                OperateOption saveOption = OperateOption.create();
                saveOption.setVariableValue("sysvoucher", "true");
                OperationResult saved = OperationServiceHelper.executeOperate("save", "gl_voucher",
                        voucherInfos.stream().map(VoucherInfo::getVoucher).toArray(), saveOption);
                saved.getAllErrorOrValidateInfo().forEach(error -> addError(scheme, error.getMessage()));
                if (!saved.getSuccessPkIds().isEmpty()) {
                    service.writeBack(Collections.singletonList(new GenerateVoucherReslutInfo(
                            Collections.singletonMap(scheme, voucherInfos), saved)));
                }
            } catch (GLException ex) {
                addError(scheme, ex.getMessage());
            }
        }
        progressCache.put(pageId + "completeScheme", String.valueOf(schemes.length));
    }

    private void addError(DynamicObject scheme, String message) {
        OperateErrorInfo error = new OperateErrorInfo("errorcode_001", ErrorLevel.Error, scheme.getPkValue());
        error.setMessage(message);
        getOperationResult().addErrorInfo(error);
    }
}
