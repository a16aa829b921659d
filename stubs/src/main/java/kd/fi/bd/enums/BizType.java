/* Stand-in for the finance base-data kinds of business a book may already have: none, ended initialisation, opening balances, vouchers. */
package kd.fi.bd.enums;

public enum BizType {
    NONE(0, ""),
    ISENDINIT(1, "已结束初始化"),
    INITBALANCE(2, "科目余额初始化"),
    VOUCHER(3, "凭证");

    private final int bizType;
    private final String desc;

    BizType(int bizType, String desc) {
        this.bizType = bizType;
        this.desc = desc;
    }

    public int getBizType() {
        return bizType;
    }

    public static String getBizTypeDesc(int bizType) {
        for (BizType type : values()) {
            if (type.bizType == bizType) {
                return type.desc;
            }
        }
        return "";
    }
}
