/*
 * Builds POST requests to the app's backend, sends them through one shared AsyncOkHttp client, and
 * reads the JSON envelopes that come back. The loadHttpData variants write a common set of fields
 * into the caller's RequestParams: app key, timestamp, digest, token, origin, version code and app
 * name. They then resolve the path against HttpContents.URL_HTTP and hand the caller's handler to
 * the asynchronous post. The isSuccess helpers and the getTotalPage, getTotalCount and getData
 * getters read the ResultCode, Data, Message and paging fields, with code "1000" meaning success,
 * while httpFailure turns status codes or server messages into toasts. Image upload takes a
 * separate blocking path through HttpURLConnection with a hand-written multipart body and returns
 * the response text to the caller.
 */
package com.welretra.taojibijiashenqi.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.zenrario.okhttp.AsyncOkHttp;
import com.zenrario.okhttp.BaseResponseHandler;
import com.zenrario.okhttp.RequestParams;
import com.welretra.taojibijiashenqi.MyApplication_;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.util.ZteUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

/**
 * The lint suppression covers the SimpleDateFormat in onPayCallBack, which is built without an
 * explicit Locale.
 */
@SuppressLint("SimpleDateFormat")
public final class HttpHelper {

    private static final String TAG = HttpHelper.class.getName();

    /**
     * Every request and cancel goes through this single instance, so cancel(path) can reach
     * requests started by any method here.
     */
    private static final AsyncOkHttp http = AsyncOkHttp.getInstance();


    /**
     * Both the empty-url check and the null-params check throw NullPointerException before
     * anything is written or sent. The common fields are put into the caller's own RequestParams
     * object, so that object carries them after the call.
     */
    public static final void loadHttpData(String url, RequestParams params, BaseResponseHandler callback) {
        if (TextUtils.isEmpty(url)) {
            throw new NullPointerException("Url can't be empty!");
        }
        if (params == null) {
            throw new NullPointerException("Url can't be empty!");
        }
        params.put("appkey", "YOUR_APP_KEY");
        // Timestamp and digest are fetched from HttpConfigs on every call rather than cached, so
        // each request gets values computed at send time.
        params.put("timestamp", HttpConfigs.getTimeStamp());
        params.put("digest", HttpConfigs.toDigest());
        params.put("token", HttpConfigs.getToken(MyApplication_.getInstance()));
        params.put("origin", 1);
        params.put("v", ZteUtil.getVersionCode(MyApplication_.getInstance()));
        params.put("appname", "bijia");
        String path = HttpContents.URL_HTTP + url;
        if (url.startsWith("http://")) {
            path = url;
        }
        Log.e(TAG, "=====Http Url：  " + path);
        http.post(path, params, callback);
    }

    /**
     * Same field set and path rule as loadHttpData, except the token is always sent as an empty
     * string instead of the stored one, and the parameters are logged too.
     */
    public static final void loadHttpDataTokenNull(String url, RequestParams params, BaseResponseHandler callback) {
        if (TextUtils.isEmpty(url)) {
            throw new NullPointerException("Url can't be empty!");
        }
        if (params == null) {
            throw new NullPointerException("Url can't be empty!");
        }
        params.put("appkey", "YOUR_APP_KEY");
        params.put("timestamp", HttpConfigs.getTimeStamp());
        params.put("digest", HttpConfigs.toDigest());
        params.put("token", "");
        params.put("origin", 1);
        params.put("v", ZteUtil.getVersionCode(MyApplication_.getInstance()));
        params.put("appname", "bijia");
        String path = HttpContents.URL_HTTP + url;
        if (url.startsWith("http://")) {
            path = url;
        }
        Log.e(TAG, "=====Http Url：  " + path);
        Log.e(TAG, "=====Http Params：  " + params);
        http.post(path, params, callback);
    }
    /**
     * Creates its own RequestParams, so callers with no extra fields get only the common ones and
     * no null-params check is needed.
     */
    public static final void loadHttpData(String url, BaseResponseHandler callback) {
        RequestParams params = new RequestParams();
        if (TextUtils.isEmpty(url)) {
            throw new NullPointerException("Url can't be empty!");
        }
        params.put("appkey", "YOUR_APP_KEY");
        params.put("timestamp", HttpConfigs.getTimeStamp());
        params.put("digest", HttpConfigs.toDigest());
        params.put("token", HttpConfigs.getToken(MyApplication_.getInstance()));
        params.put("origin", 1);
        params.put("v", ZteUtil.getVersionCode(MyApplication_.getInstance()));
        params.put("appname", "bijia");
        String path = HttpContents.URL_HTTP + url;
        if (url.startsWith("http://")) {
            path = url;
        }
        Log.e(TAG, "=====Http Url：  " + path);
        http.post(path, params, callback);
    }
    /**
     * Adds none of the common fields. The params are posted exactly as given, after the same url
     * resolution.
     */
    public static final void loadHttpData2(String url, RequestParams params, BaseResponseHandler callback) {
        if (TextUtils.isEmpty(url)) {
            throw new NullPointerException("Url can't be empty!");
        }
        if (params == null) {
            throw new NullPointerException("Url can't be empty!");
        }
        String path = HttpContents.URL_HTTP + url;
        if (url.startsWith("http://")) {
            path = url;
        }
        Log.e(TAG, "=====Http Url：  " + path);
        Log.e(TAG, "=====Http Params：  " + params);
        http.post(path, params, callback);
    }

    /**
     * Always posts to the fixed pay-info path under URL_HTTP with the common fields plus orderNo
     * and payment. The caller's handler receives the result.
     */
    public static final void onPayInfo(String orderNo, int payment, BaseResponseHandler callback) {
        RequestParams params = new RequestParams();
        params.put("appkey", "YOUR_APP_KEY");
        params.put("timestamp", HttpConfigs.getTimeStamp());
        params.put("digest", HttpConfigs.toDigest());
        params.put("token", HttpConfigs.getToken(MyApplication_.getInstance()));
        params.put("origin", 1);
        params.put("v", ZteUtil.getVersionCode(MyApplication_.getInstance()));
        params.put("orderNo", orderNo);
        params.put("payment", payment);
        params.put("appname", "bijia");
        String url = HttpContents.URL_HTTP + "/PayServer/Pay/GainPayInfo";
        Log.e(TAG, "=====Http Url：  " + url);
        http.post(url, params, callback);
    }

    /**
     * Reports a payment result without the common fields. A payOrdeNo or tn that is missing or
     * empty is sent as "", and the same payOrdeNo value is also sent as trade_no. paymentDate is
     * the device's current local time in "yyyy-MM-dd HH:mm:ss" form.
     */
    public static final void onPayCallBack(JSONObject orderInfo, String trade_status, String appRemark) {
        RequestParams params = new RequestParams();
        String payOrdeNoStr = orderInfo.getString("payOrdeNo");
        if (TextUtils.isEmpty(payOrdeNoStr))
            payOrdeNoStr = "";
        String tnStr = orderInfo.getString("tn");
        if (TextUtils.isEmpty(tnStr))
            tnStr = "";
        params.put("payOrdeNo", payOrdeNoStr);
        params.put("tn", tnStr);
        params.put("trade_no", payOrdeNoStr);
        params.put("trade_status", trade_status);
        params.put("payAmount", orderInfo.getString("payAmount"));
        params.put("payment", orderInfo.getString("payment"));
        params.put("paymentDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).toString());
        params.put("payBackRemark", "");
        params.put("appBackremark", appRemark);
        Log.e(TAG, "=====Http Params：  " + params);
        String url = HttpContents.URL_HTTP + "/PayServer/Pay/PayCallBack";
        Log.e(TAG, "=====Http Url：  " + url);
        // Only onSuccess is overridden, and it just logs the body, so the caller gets nothing back
        // from this report.
        http.post(url, params, new BaseResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String responseString) {
                Log.e("PayCallBack", "========================================支付回调成功！");
                Log.e("PayCallBack", "" + responseString);
            }
        });
    }

    public static final void cancel(String url) {
        Log.e(TAG, "=====Cancel Url：  " + url);
        if (TextUtils.isEmpty(url)) {
            throw new NullPointerException("Url can't be empty!");
        }
        String path = HttpContents.URL_HTTP + url;
        if (url.startsWith("http://")) {
            path = url;
        }
        http.cancel(path);
    }

    /**
     * Returns true only when ResultCode is "1000" and Data is present and not the text "null". A
     * missing key or unparsable body throws JSONException, which is caught and gives false. With
     * org.json, a JSON null Data reads back from getString as "null", so
     * {"ResultCode":"1000","Data":null} gives false, while "Data":"[]" gives true.
     */
    public static final boolean isSuccess2(String responseString) {
        boolean isSuccess = false;
        if (!TextUtils.isEmpty(responseString)) {
            try {
                org.json.JSONObject json = new org.json.JSONObject(responseString);
                String ResultCode = json.getString("ResultCode");
                String Data = json.getString("Data");
                boolean isCode = TextUtils.equals("1000", ResultCode);
                boolean isData = Data.equalsIgnoreCase("null");
                if (isCode && !isData) {
                    isSuccess = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isSuccess;
    }

    /**
     * With isMessage false, code "1000" alone is enough and Data is ignored. With isMessage true,
     * a "null" Data or any other code fails and toasts Message followed by the code, for example
     * "text [ 1001 ]". If Message is absent, getString throws, no toast is shown and false is
     * returned.
     */
    public static final boolean isSuccess2(Context context, String responseString, boolean isMessage) {
        boolean isSuccess = false;
        if (!TextUtils.isEmpty(responseString)) {
            try {
                org.json.JSONObject json = new org.json.JSONObject(responseString);
                String ResultCode = json.getString("ResultCode");
                String Data = json.getString("Data");
                boolean isCode = TextUtils.equals("1000", ResultCode);
                boolean isData = Data.equalsIgnoreCase("null");
                if (isCode && (!isData || !isMessage)) {
                    isSuccess = true;
                } else {
                    if (isMessage) {
                        String message = json.getString("Message");
                        Toast.makeText(context, message + " [ " + ResultCode + " ]", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isSuccess;
    }

    /**
     * Stricter than isSuccess2 when isMessage is true, because Data must also be longer than six
     * characters. Data of "[]", "{}" or "[1,2]" (five characters) counts as empty, so it fails and
     * shows the toast. With isMessage false, only the code is checked.
     */
    public static final boolean isSuccess(Context context, String responseString, boolean isMessage) {
        boolean isSuccess = false;
        if (!TextUtils.isEmpty(responseString)) {
            try {
                org.json.JSONObject json = new org.json.JSONObject(responseString);
                String ResultCode = json.getString("ResultCode");
                String Data = json.getString("Data");
                boolean isCode = TextUtils.equals("1000", ResultCode);
                boolean isData = Data.equalsIgnoreCase("null");
                // The six-character cutoff is what makes short payloads such as "[]", "{}", "null"
                // or "\"\"" count as empty.
                boolean isDatanulength = Data.length() <= 6 ? true : false;
                Log.e("isSuccess", "isDatanulength：   " + isDatanulength);
                Log.e("isSuccess", "length：   " + Data.length());
                Log.e("isSuccess", "isDatanull：   " + isData);
                Log.e("isSuccess", "isSuccessCode：   " + isCode);
                if (isCode && ((!isData && !isDatanulength) || !isMessage)) {
                    isSuccess = true;
                } else {
                    if (isMessage) {
                        String message = json.getString("Message");
                        Toast.makeText(context, message + " [ " + ResultCode + " ]", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isSuccess;
    }

    /**
     * Same three conditions as the toasting isSuccess with isMessage true, but silent. Any parse
     * failure or missing field returns false.
     */
    public static final boolean isSuccess(String responseString) {
        boolean isSuccess = false;
        if (!TextUtils.isEmpty(responseString)) {
            try {
                org.json.JSONObject json = new org.json.JSONObject(responseString);
                String ResultCode = json.getString("ResultCode");
                String Data = json.getString("Data");
                boolean isCode = TextUtils.equals("1000", ResultCode);
                boolean isData = Data.equalsIgnoreCase("null");
                boolean isDatanulength = Data.length() <= 6 ? true : false;
                if (isCode && !isData && !isDatanulength) {
                    isSuccess = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isSuccess;
    }

    /**
     * Never actually throws, because UploadAttachment catches everything. It returns null only
     * when UploadAttachment failed before sending; otherwise it returns whatever text the upload
     * produced.
     */
    public static String getHttpUpload(String action, HashMap<String, Object> params, String filename, byte[] fileByte)
            throws Exception {
        String response = null;
        try {
            response = UploadAttachment(action, params, filename, fileByte);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Writes fixed action, from, appid and appname entries into the caller's map, each URL-encoded
     * as UTF-8, so the map keeps them afterwards. The action argument only forms the path after
     * PIC_URL_HTTP, while the "action" entry is always "UpLoadImage". A null map throws inside the
     * try and yields null.
     */
    public static String UploadAttachment(String action, HashMap<String, Object> params, String filename, byte[] fileByte) {
        String content = null;// 返回值
        try {
            params.put("action", URLEncoder.encode("UpLoadImage", "utf-8"));
            params.put("from", URLEncoder.encode("1", "utf-8"));
            params.put("appid", URLEncoder.encode("YOUR_APP_KEY", "utf-8"));
            params.put("appname", URLEncoder.encode("bijia", "utf-8"));
            Log.i(TAG, "UploadAttachment params=" + params.toString());

            // The single-argument URLEncoder.encode uses the platform default charset, unlike the
            // UTF-8 calls above. The encoded name is what goes into the part's filename attribute.
            String filetype = URLEncoder.encode(filename);
            String posturl = HttpContents.PIC_URL_HTTP + action;
            content = HttpPostUploadold(posturl, params, filetype, fileByte);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Sends the map as a query string and the bytes as one multipart part named "filedata". It
     * returns the concatenated body on HTTP 200, a fixed failure text ending in the status code
     * otherwise, or the exception's message if anything throws. It blocks the calling thread for
     * up to the 30-second timeouts.
     */
    public static String HttpPostUploadold(String url, HashMap<String, Object> params, String filename, byte[] fileByte) {

        String end = "\r\n";
        String twoHyphens = "--";
        String boundary = "******";
        String urlParams = url;
        String result = "";
        HttpURLConnection conn = null;
        try {
            // Values are appended as-is with no encoding here, so callers must pre-encode them as
            // UploadAttachment does. Order follows HashMap iteration, for example
            // url?from=1&appname=bijia. A null value makes toString throw, and the method then
            // returns the exception message.
            if (params != null) {
                Iterator<Map.Entry<String, Object>> iter = params.entrySet().iterator(); // 获取key和value的set
                Boolean isFirst = true;
                while (iter.hasNext()) {
                    Map.Entry<String, Object> entry = iter.next(); // 把hashmap转成Iterator再迭代到entry
                    String key = entry.getKey();
                    String val = entry.getValue().toString();
                    if (isFirst) {
                        urlParams += "?" + key + "=" + val;
                        isFirst = false;
                    } else
                        urlParams += "&" + key + "=" + val;
                }
            }

            URL location = new URL(urlParams);
            conn = (HttpURLConnection) location.openConnection();

            conn.setRequestMethod("POST");

            // Set HTTP Request Headers
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Connection", "Keep-Alive");

            conn.setReadTimeout(30000);
            conn.setConnectTimeout(30000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.connect();

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

            // write file
            dos.writeBytes(twoHyphens + boundary + end);
            dos.writeBytes("Content-Disposition: form-data; name=\"filedata\"; filename=\"" + filename
                    + "\"" + end);
            dos.writeBytes("Content-Type: application/octet-stream" + end);
            dos.writeBytes(end);
            dos.write(fileByte);
            dos.writeBytes(end);
            // The closing delimiter is the boundary with "--" on both sides, which ends the
            // multipart body.
            dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
            dos.writeBytes(end);
            dos.flush();
            dos.close();

            int res = conn.getResponseCode();
            if (res == HttpURLConnection.HTTP_OK) {
                // Lines are joined without their line breaks, and the reader uses the platform
                // default charset.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    result += line;
                }
                reader.close();
            } else {
                result = "访问失败，返回码：" + res;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // getMessage can be null, so callers may receive null as well as a response or error
            // text.
            return e.getMessage();
        } finally {
            // The finally block disconnects the connection on every path once it has been opened,
            // including the early return from the catch.
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


    /**
     * Does nothing when the body is empty or null, whatever the status. Status 0 or a body of
     * "unknown" shows the timeout string; the seven listed codes show fixed texts with the code
     * appended; anything else shows the server's text.
     */
    public static void httpFailure(Context context, int statusCode, String responseString) {
        if (!TextUtils.isEmpty(responseString)) {
            if (statusCode == 0 || responseString.equalsIgnoreCase("unknown")) {
                Toast.makeText(context, context.getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
            } else if (statusCode == 400 || statusCode == 401 ||
                    statusCode == 403 || statusCode == 404 ||
                    statusCode == 500 || statusCode == 502 ||
                    statusCode == 503) {
                Toast.makeText(context, httpCodeFormat(statusCode) + " [ " + statusCode + " ]", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    Log.e("httpFailure", "=====startsStr：  " + responseString);
                    String endStr = responseString;
                    // Only a body that starts with "{" and ends with "}" is parsed. Any other text
                    // is toasted unchanged, and a JSON body without Message falls to the catch,
                    // which toasts the raw body.
                    if (responseString.startsWith("{") && responseString.endsWith("}")) {
                        org.json.JSONObject json = new org.json.JSONObject(responseString);
                        String messages = json.getString("Message");
                        if (messages.startsWith("http://") && messages.indexOf("“") >= 0 && messages.indexOf("”") > messages.indexOf("“")) {
                            int start = messages.indexOf("“");
                            int end = messages.indexOf("”");
                            StringBuffer sb = new StringBuffer();
                            sb.append(messages.substring(0, start));
                            sb.append(" ");
                            sb.append(messages.substring(end + 1, messages.length()));
                            endStr = sb.toString();
                        } else {
                            endStr = messages;
                        }
                    }
                    Log.e("httpFailure", "=====endStr：  " + endStr);
                    Toast.makeText(context, endStr + " [ " + statusCode + " ]", Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    Toast.makeText(context, responseString + " [ " + statusCode + " ]", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Returns null for codes not listed, but httpFailure calls it only for the seven codes that
     * have a case here.
     */
    private static String httpCodeFormat(int statusCode) {
        String msg = null;
        switch (statusCode) {
            case 400:
                msg = "请求语法错误！";
                break;
            case 401:
                msg = "未被授权访问！";
                break;
            case 403:
                msg = "服务器禁止访问！";
                break;
            case 404:
                msg = "未找到与请求URL相匹配的 http 资源。";
                break;
            case 500:
                msg = "服务器内部错误！";
                break;
            case 502:
                msg = "服务器无响应！";
                break;
            case 503:
                msg = "服务器维护，清稍后再试！";
                break;
        }
        return msg;
    }

    /**
     * Checks ResultCode alone and ignores Data. Because getString converts values to text, a
     * numeric 1000 passes as well as the string "1000", and any parse failure returns false.
     */
    public static boolean isResultSucceed(String resultStr) {
        boolean isOK = false;
        try {
            org.json.JSONObject json = new org.json.JSONObject(resultStr);
            String ResultCode = json.getString("ResultCode");
            if (ResultCode.equals("1000")) {
                isOK = true;
            }
        } catch (JSONException e) {
            isOK = false;
            e.printStackTrace();
        }
        return isOK;
    }

    /**
     * getInt also accepts numeric strings such as "3". A missing field or unparsable body returns
     * 0, which is the same as an empty result.
     */
    public static int getTotalPage(String resultStr) {
        int TotalPage = 0;
        try {
            org.json.JSONObject json = new org.json.JSONObject(resultStr);
            TotalPage = json.getInt("TotalPage");
        } catch (JSONException e) {
            TotalPage = 0;
            e.printStackTrace();
        }
        return TotalPage;
    }

    /**
     * Same rules as getTotalPage, reading TotalCount instead.
     */
    public static int getTotalCount(String resultStr) {
        int TotalCount = 0;
        try {
            org.json.JSONObject json = new org.json.JSONObject(resultStr);
            TotalCount = json.getInt("TotalCount");
        } catch (JSONException e) {
            TotalCount = 0;
            e.printStackTrace();
        }
        return TotalCount;
    }

    /**
     * Returns Data as text: a nested object or array comes back as its JSON text, a JSON null as
     * "null", and a missing field or parse failure as "".
     */
    public static String getData(String resultStr) {
        String Data = "";
        try {
            org.json.JSONObject json = new org.json.JSONObject(resultStr);
            Data = json.getString("Data");
        } catch (JSONException e) {
            Data = "";
            e.printStackTrace();
        }
        return Data;
    }

    /**
     * Drops the first and last characters, removes every double quote, then splits on commas. For
     * example, "[\"a\",\"b\"]" becomes ["a","b"]. A value that itself contains a comma is split
     * too. "[]" returns null, and an empty string throws in subSequence, which is caught and also
     * returns null.
     */
    public static String[] string2Array(String str) {
        String[] strArry = null;
        try {
            String inner = (String) str.subSequence(1, str.length() - 1);
            inner = inner.replaceAll("\"", "");
            strArry = inner.split(",");
        } catch (Exception e) {
            strArry = null;
            e.printStackTrace();
        }
        if ("[]".equals(str)) {
            strArry = null;
        }
        return strArry;
    }

    /**
     * Takes a distance in kilometres. Values below 0.5, including negatives, give the under-500
     * text; 0.75 becomes 750 m, truncated; 12.5 goes to the km text through getUnitMoney, with 500
     * itself still in km; values above 500 and under 10000 give the above-500 text. Everything
     * else, including NaN, where every comparison is false, returns "".
     */
    public static String getFormatDistance(Context context, double minDistance) {
        String str;
        if (minDistance < 0.5) {
            str = context.getString(R.string.search_distance_below_500);//0.5km内
        } else if (minDistance < 1) {
            int distance = (int) (minDistance * 1000);
            str = context.getString(R.string.search_distance_m, distance);
        } else if (minDistance <= 500) {
            str = context.getString(R.string.search_distance_km, ZteUtil.getUnitMoney(String.valueOf(minDistance)));
        } else if (minDistance < 10000) {
            str = context.getString(R.string.search_distance_above_500km);
        } else {
            str = "";
        }
        return str;
    }

}
