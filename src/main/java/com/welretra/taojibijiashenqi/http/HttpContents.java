package com.welretra.taojibijiashenqi.http;

/**
 * Server addresses, without a trailing slash. All of them point at the backend on this machine.
 */
public final class HttpContents {

    public static final String URL_HTTP = "http://127.0.0.1:18080";

    public static final String URL_SEARCH = URL_HTTP;

    public static final String URL_SHOP = URL_HTTP;

    public static final String PIC_URL_HTTP = URL_HTTP;
}
