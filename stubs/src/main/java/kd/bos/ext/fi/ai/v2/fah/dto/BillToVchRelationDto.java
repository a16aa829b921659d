/* Stand-in for the accounting platform's (FAH) list of business bills and the vouchers made from them. */
package kd.bos.ext.fi.ai.v2.fah.dto;

import java.util.ArrayList;

public class BillToVchRelationDto extends ArrayList<BillToVchRelationDto.BillToVoucherRelation> {
    private static final long serialVersionUID = 1L;

    public static class BillToVoucherRelation {
        private final String billType;
        private final Long billId;
        private final Long voucherId;

        public BillToVoucherRelation(String billType, Long billId, Long voucherId) {
            this.billType = billType;
            this.billId = billId;
            this.voucherId = voucherId;
        }

        public String getBillType() {
            return billType;
        }

        public Long getBillId() {
            return billId;
        }

        public Long getVoucherId() {
            return voucherId;
        }
    }
}
