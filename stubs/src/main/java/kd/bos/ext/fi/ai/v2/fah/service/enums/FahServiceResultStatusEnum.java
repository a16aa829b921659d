/* Stand-in for the accounting platform's (FAH) result statuses. */
package kd.bos.ext.fi.ai.v2.fah.service.enums;

public enum FahServiceResultStatusEnum {
    Success, Failed
}
