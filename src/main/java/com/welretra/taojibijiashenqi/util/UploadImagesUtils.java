/*
 * Compresses and uploads a list of local image files, one AsyncTask per image, and reports each
 * result to a listener and the combined result to a Handler. beginUploadImages resets the failure
 * list and the counter, then starts one task per path. Each task decodes and compresses its file
 * off the main thread and posts it to the upload endpoint. In onPostExecute it counts itself,
 * records any failure and calls the listener. When the count reaches the list size, a message with
 * code 305 carries the JSON array of failed paths. An empty list starts no task, so no 305 message
 * is sent.
 */
package com.welretra.taojibijiashenqi.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.welretra.taojibijiashenqi.http.HttpHelper;

import java.util.HashMap;
import java.util.List;

/**
 * 图片上传集合
 */
public class UploadImagesUtils {
    List<String> imageList;
    Handler handler;
    private Context context;
    /**
     * 上传失败的图片路径集合
     */
    JSONArray failJson;

    private UploadImagesTask uploadImageTask;
    private UploadImageListener uploadImageListener;

    /**
     * 计数，当计数总和到达size，表示任务完成
     */
    private int executeCount = 0;

    /**
     * 构造函数
     *
     * @param context             上下文
     * @param handler             Handler
     * @param imageList           图片集合
     * @param uploadImageListener 上传回调
     */
    public UploadImagesUtils(Context context, Handler handler,
                             List<String> imageList, UploadImageListener uploadImageListener) {
        this.imageList = imageList;
        this.handler = handler;
        this.context = context;
        this.uploadImageListener = uploadImageListener;
    }

    /**
     * 开始执行任务（上传图片）
     */
    public void beginUploadImages() {
        int totalTask = imageList.size();
        failJson = new JSONArray();
        // Reset here so that a new call counts its tasks from zero.
        executeCount = 0;
        for (int i = 0; i < totalTask; i++) {
            String pathImagePath = imageList.get(i);
            uploadImageTask = new UploadImagesTask(context, handler, i,
                    pathImagePath, totalTask);
            uploadImageTask.execute();
        }
    }

    /**
     * 清空失败集合
     */
    public void clean() {
        failJson.clear();
    }

    public class UploadImagesTask extends AsyncTask<String, Void, String> {
        public Context mContext;
        public Handler mHandler;
        public void sendMessage(int what, Object result, int arg1, int arg2) {
            Message msg = mHandler.obtainMessage(what, arg1, arg2, result);
            // arg2 doubles as the send delay in milliseconds; the only caller passes 0, so the
            // message goes out at once.
            mHandler.sendMessageDelayed(msg, arg2);
        }
        String path;
        int i;
        int size;

        public UploadImagesTask(Context context, Handler handler, int i,
                                String pathImagePath, int size) {
            mContext = context;
            mHandler = handler;
            this.i = i;
            this.path = pathImagePath;
            this.size = size;
        }

        String fileName;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Takes the text after the last slash, so "dir/photo.jpg" gives "photo.jpg". With no
            // slash, lastIndexOf returns -1 and the whole path is used.
            fileName = path.substring(path.lastIndexOf("/") + 1,
                    path.length());
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            executeCount++;
            Log.i("uploadImages", "result==========："
                    + result);
            try {
                // A null result comes from doInBackground when decoding fails or an exception is
                // thrown, and an empty result can come from the server. All of these are shown as
                // a network timeout and counted as failures.
                if (TextUtils.isEmpty(result)) {
                    Toast.makeText(mContext, "网络超时", Toast.LENGTH_SHORT).show();
                    failJson.add(path);
                    uploadImageListener.onUploadFail(i, result);
                } else {
                    // 校验返回结果是否为JSON
                    JSONObject.parseObject(result);
                    uploadImageListener.onUploadSuccess(i, result);
                }
            } catch (JSONException e) {
                failJson.add(path);
                Log.i("uploadImages",
                        "=========================上传文件失败");
                Log.e("fish", e.toString());
                uploadImageListener.onUploadFail(i, result);
            }finally {
                // Runs after either branch and after the catch, so every finished task reaches the
                // completion check.
                checkIfTaskFinished();
            }
        }

        //检测所有的任务是否完成，是则发送标记：305
        private void checkIfTaskFinished() {
            // size is the list size captured when the batch started, so this passes only for
            // whichever task finishes last.
            if (executeCount == size) {
                int failCount = failJson.size();
                if (failCount > 0) {
                    Log.e("uploadImages", "=====================有" + failCount
                            + "张图片未上传完成。");
                }
                sendMessage(
                        305,
                        failJson.toString(), 0, 0);
            }
        }

        @Override
        protected String doInBackground(String... params) {

            String result = null;
            try {

                // 按比例固定压缩
                Bitmap bitmap = BitmapUtils
                        .decodeSampledBitmapFromFilePath(path);
                // A null bitmap skips the upload and leaves result null.
                if (null != bitmap) {
                    // 质量压缩
                    Bitmap qualityBitmap = BitmapUtils
                            .compressImage(bitmap);

                    byte[] bytes = BitmapUtils
                            .Bitmap2Bytes(qualityBitmap);
                    HashMap<String, Object> params2 = new HashMap<String, Object>();
                    Log.i("uploadImages", "thumPath==========：" + path);
                    Log.i("uploadImages", "bytes==========：" + bytes);
                    Log.i("uploadImages", "bitmap==========：" + bitmap);
                    params2.put("isThumbnail", "1");
                    params2.put("imgtype", "10");
                    // The source bitmap can be recycled here because only the compressed bytes are
                    // uploaded.
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    // Sends the compressed bytes under the original file name, together with the
                    // two fixed form fields set above.
                    result = HttpHelper
                            .getHttpUpload(
                                    "/common/VPFileUpload.ashx",
                                    params2,
                                    fileName, bytes);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * 上传回调
     * 接收回调的结果，让调用界面执行接收的方法.
     */
    public interface UploadImageListener {
        /**
         * 上传成功
         *
         * @param i   图片索引
         * @param str 返回消息
         */
        void onUploadSuccess(int i, String str);

        /**
         * 上传失败
         *
         * @param i   图片索引
         * @param str 失败消息
         */
        void onUploadFail(int i, String str);

    }

}
