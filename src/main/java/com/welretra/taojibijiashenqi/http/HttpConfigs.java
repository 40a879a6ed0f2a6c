/*
 * Builds the request signature from a shared timestamp and keeps the session token in shared
 * preferences.
 */
package com.welretra.taojibijiashenqi.http;

import android.annotation.SuppressLint;
import android.content.Context;

import com.welretra.taojibijiashenqi.util.SharedPreferencesUtil;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Request signature and the session token that VerifyAccount hands out.
 */
@SuppressLint("SimpleDateFormat")
public final class HttpConfigs {

    private static final String APP_KEY = "YOUR_APP_KEY";

    /**
     * Shared by both methods: getTimeStamp must be called before toDigest so the digest covers the
     * same timestamp sent with the request; before the first call it is empty.
     */
    private static String timeStamp = "";

    public static String getTimeStamp() {
        timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        return timeStamp;
    }

    /**
     * MD5 of the app key and the last timestamp handed out by getTimeStamp.
     */
    public static String toDigest() {
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest((APP_KEY + timeStamp).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff maps negative bytes to 0-255, so each byte gives exactly two
                // lowercase hex digits, 32 characters for the 16-byte MD5; byte -1 becomes "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure gives an empty signature instead of an exception.
            return "";
        }
    }

    public static String getToken(Context context) {
        return SharedPreferencesUtil.getInstance(context).getStringValue("token", "");
    }

    public static void setToken(Context context, String token) {
        SharedPreferencesUtil.getInstance(context).putStringValue("token", token);
    }
}
