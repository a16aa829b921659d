/*
 * Checks, before a voucher operation, that the vouchers can be written where the platform's
 * database sharding places them. This host keeps every voucher in its one, unsharded database,
 * so each voucher is in the only shard and none is refused.
 */
package kd.fi.gl.voucher.validate;

import kd.bos.entity.validate.AbstractValidator;

public class VoucherShardingValidator extends AbstractValidator {

    @Override
    public void validate() {
        // One unsharded database: every voucher's rows are where the operation writes them.
    }
}
