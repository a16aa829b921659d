/* Stand-in for the host platform's validation error: an operation error tied to an entity of the batch. */
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
    private final int dataEntityIndex;
    private final int rowIndex;
    private String entityKey;
    private int subRowIndex;

    public ValidationErrorInfo(String billPkId, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
            String title, String message, ErrorLevel level) {
        super(errorCode, level, pkValue);
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
        setTitle(title);
        setMessage(message);
    }

    public ValidationErrorInfo(String billPkId, ExtendedDataEntity dataEntity, String errorCode, String title,
            String message, ErrorLevel level) {
        this(billPkId, dataEntity.getBillPkId(), dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), errorCode,
                title, message, level);
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public int getSubRowIndex() {
        return subRowIndex;
    }

    public void setSubRowIndex(int subRowIndex) {
        this.subRowIndex = subRowIndex;
    }
}
