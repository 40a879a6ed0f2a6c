package com.welretra.taojibijiashenqi.update;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 升级包信息, 从 CheckVersionForIos 的返回解析.
 * Data.version 是版本号, Data.downloadPath 是下载地址, Data.description 是更新说明,
 * Data.size 是升级包的字节数(下载完成时与实际下载的字节数比较).
 * 下载线程以本对象为同步锁.
 */
public class ApkUtil {
    public String url;// 下载地址
    public String vcode;// 版本号
    public long size;// 升级包大小(字节)
    public String des;// 更新说明
    public long offset;// 已写入的字节数

    public ApkUtil(String response) {
        try {
            JSONObject data = new JSONObject(response).getJSONObject("Data");
            url = data.optString("downloadPath");
            vcode = data.optString("version");
            size = data.optLong("size");
            des = data.optString("description");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public synchronized void addOffset(int bytes) {
        offset += bytes;
    }
}
