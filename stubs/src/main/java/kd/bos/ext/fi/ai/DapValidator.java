/*
 * Stand-in for the accounting platform's (FAH) check before vouchers it generated are operated on.
 * The platform keeps no records here, so it refuses none.
 */
package kd.bos.ext.fi.ai;

import kd.bos.entity.validate.AbstractValidator;

public class DapValidator extends AbstractValidator {

    @Override
    public void validate() {
    }
}
