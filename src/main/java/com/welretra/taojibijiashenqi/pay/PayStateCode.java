/*
 * Integer codes 0 through 8 for payment states: cancel, success, failure, pending verification,
 * awaiting payment, duplicate payment, back-out, a plugin case and retry.
 */
package com.welretra.taojibijiashenqi.pay;

public class PayStateCode {
    public static final int CANCEL = 0;// 支付取消状态
    public static final int SUCCESS = 1;// 支付成功
    public static final int FAILED = 2; // 支付失败
    public static final int WAIT_VERIFIED = 3; // 支付待验证
    public static final int WAITTING_PAY = 4; //待支付
    public static final int REPEAT_PAY_ERROR = 5; // 重复支付错误
    public static final int BACK_CANCEL = 6; //返回退出
    public static final int UP_INSTALL_PLUGIN = 7;
    public static final int UP_RETRY = 8; //需要重试操作的
}
