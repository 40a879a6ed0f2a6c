/*
 * Holds CMD_PAY_RESULT, value 100, which marks a payment-result message.
 */
package com.welretra.taojibijiashenqi.pay;

public class PayMsg {

    public static final int CMD_PAY_RESULT = 100;

}
