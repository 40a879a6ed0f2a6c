/*
 * Pairs each supported payment method with its integer code, which getType returns.
 */
package com.welretra.taojibijiashenqi.pay;

/**
 * 支付方式; 代码与服务器的支付方式编号相同 (14 支付宝, 97 银联).
 */
public enum PayType {
    ALIPAY(14),
    UNIONPAY(97);

    private final int type;

    PayType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
