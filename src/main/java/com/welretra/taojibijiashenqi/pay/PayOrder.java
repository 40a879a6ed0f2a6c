/*
 * Mutable value object for a payment order. The long constructor sets all nine fields and prints
 * each to standard output, while the short one leaves notifyUrl and returnUrl null. The pay type
 * is stored as the int from PayType.getType(). toJson writes seven of the fields under the
 * OrderKey names and leaves out the notify and return URLs.
 */
package com.welretra.taojibijiashenqi.pay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付订单实体
 */
public class PayOrder {

    private String orderId;//订单编号
    private String orderTitle;//商品标题
    private double price;//商品价格
    private String description;//商品描述
    private String productUrl;//商品地址
    /**
     * Stored as the int code taken from PayType, not as the enum.
     */
    private int payType;//支付类型
    private String tn;//流水编号
    private String notifyUrl;
    private String returnUrl;

    public PayOrder( String orderId, String orderTitle, double price,
                     String description, String productUrl, PayType payType, String tn,String notifyUrl,String returnUrl) {
        super();
        this.orderId = orderId;
        this.orderTitle = orderTitle;
        this.price = price;
        this.description = description;
        this.productUrl = productUrl;
        // A null payType throws NullPointerException here, before any field is printed.
        this.payType = payType.getType();
        this.tn = tn;
        this.notifyUrl=notifyUrl;
        this.returnUrl=returnUrl;

        System.out.println("orderId="+this.orderId);
        System.out.println("orderTitle="+this.orderTitle);
        System.out.println("price="+this.price);
        System.out.println("description="+this.description);
        System.out.println("productUrl="+this.productUrl);
        // Prints the enum argument, not the stored int code.
        System.out.println("payType="+payType);
        System.out.println("tn="+this.tn);
        System.out.println("notifyUrl="+this.notifyUrl);
        System.out.println("returnUrl="+this.returnUrl);
    }

    /**
     * Sets the same seven fields as the long constructor, but notifyUrl and returnUrl stay null
     * and nothing is printed.
     */
    public PayOrder( String orderId, String orderTitle, double price,
                     String description, String productUrl, PayType payType, String tn) {
        super();
        this.orderId = orderId;
        this.setOrderTitle(orderTitle);
        this.setPrice(price);
        this.description = description;
        this.productUrl = productUrl;
        this.payType = payType.getType();
        this.tn = tn;
    }

    /**
     * Builds a JSON object such as
     * {"orderid":"A1","ordertitle":"Shoes","price":9.9,"desc":"...","url":"...","paytype":1,"tn":"T1"}.
     * On Android a null string value removes its key rather than writing null, and a NaN or
     * infinite price makes put throw JSONException.
     */
    public JSONObject toJson() throws JSONException{

        JSONObject json = new JSONObject();

        json.put(OrderKey.ORDERID, orderId);
        json.put(OrderKey.ORDER_TITLE, this.getOrderTitle());
        json.put(OrderKey.PRICE, this.getPrice());
        json.put(OrderKey.DESC, description);
        json.put(OrderKey.URL, productUrl);
        json.put(OrderKey.PAY_TYPE, payType);
        json.put(OrderKey.TN, tn);
        return json;
    }
    public String getTn() {
        return tn;
    }

    public void setTn(String tn) {
        this.tn = tn;
    }

    /**
     * Key names used only by toJson; private constants of an inner class can still be read by the
     * outer class.
     */
    class OrderKey{

        private static final String ORDERID = "orderid";
        private static final String ORDER_TITLE = "ordertitle";
        private static final String PRICE = "price";
        private static final String DESC = "desc";
        private static final String URL = "url";
        private static final String PAY_TYPE = "paytype";
        private static final String TN = "tn";
    }

    public String getOrderId() {
        return orderId;
    }
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public String getProductUrl() {
        return productUrl;
    }
    public void setProductUrl(String productUrl) {
        this.productUrl = productUrl;
    }
    /**
     * Returns the int code, not the PayType enum.
     */
    public int getPayType() {
        return payType;
    }
    /**
     * Converts the enum to its int code the same way the constructors do.
     */
    public void setPayType(PayType payType) {
        this.payType = payType.getType();
    }
    public String getOrderTitle() {
        return orderTitle;
    }
    public void setOrderTitle(String orderTitle) {
        this.orderTitle = orderTitle;
    }
    public double getPrice() {
        return price;
    }
    public void setPrice(double price) {
        this.price = price;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public String getReturnUrl() {
        return returnUrl;
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }
}
