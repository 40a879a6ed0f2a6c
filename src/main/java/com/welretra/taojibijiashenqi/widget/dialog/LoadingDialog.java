/*
 * Keeps a single loading dialog for the whole app in static fields, together with the Context it
 * was shown for. showProgressDialog reuses the visible dialog when called again with the same
 * Context and replaces it for a different one. dismissProgressDialog closes it and clears both
 * fields, so isShowing and the next show start fresh.
 */
package com.welretra.taojibijiashenqi.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.welretra.taojibijiashenqi.R;

/**
 * 加载中dialog, 全局只有一个
 */
public class LoadingDialog {

    /** 用户按返回键取消加载框时发给Handler的what, obj为null */
    public static final int MSG_CANCEL = 10;

    private static Dialog mDialog = null;
    /**
     * Compared by identity with the next caller's Context to decide between reuse and replacement.
     */
    private static Context mContext = null;

    public static void showProgressDialog(Context context) {
        showProgressDialog(context, null);
    }

    /**
     * 显示加载框. 已经在显示时不再重复创建. handler不为空时, 按返回键取消会发送 what=10 的消息
     */
    public static void showProgressDialog(Context context, final Handler handler) {
        if (isShowing()) {
            // Same Context while already showing: nothing changes, and a handler passed on this
            // call is ignored.
            if (mContext == context) {
                return;
            }
            dismissProgressDialog();
        }
        mContext = context;
        mDialog = new Dialog(context, R.style.Dialog_loading);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        ImageView ivLoading = (ImageView) view.findViewById(R.id.iv_loading);
        // The spinning animation is started on the image before the dialog is shown.
        ivLoading.startAnimation(AnimationUtils.loadAnimation(context, R.anim.dialog_loading));
        mDialog.setContentView(view);
        // Touching outside does not close the dialog. The back key still cancels it, and only then
        // does the handler receive MSG_CANCEL.
        mDialog.setCanceledOnTouchOutside(false);
        if (handler != null) {
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    handler.sendMessage(handler.obtainMessage(MSG_CANCEL, null));
                }
            });
        }
        mDialog.show();
    }

    /** 关闭加载框, 没有显示时什么也不做 */
    public static void dismissProgressDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            try {
                mDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // 所属页面已经关闭, 窗口已不存在
            }
        }
        // Both fields are cleared even when the dialog was not showing, so a dialog closed some
        // other way is forgotten too.
        mDialog = null;
        mContext = null;
    }

    public static boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }
}
