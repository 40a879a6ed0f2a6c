/*
 * Shows the share-platform panel for a OnekeyShare and passes the user's choice back to it. show
 * creates a MySharePlatformView, links it to this page, and lets the OnekeyShare apply the title
 * and button settings. The view is then put in a full-width dialog at the bottom of the screen. On
 * a platform click, the dialog closes and each given platform goes to
 * OnekeyShare.onPlatformSelected.
 */
package com.welretra.taojibijiashenqi.onekeyshare;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.welretra.taojibijiashenqi.R;

import java.util.ArrayList;

import cn.sharesdk.framework.Platform;

/**
 * 分享平台选择页: 底部弹出的对话框, 内容是 MySharePlatformView.
 */
public class MyPlatformListPage {

    private final OnekeyShare mShare;
    /**
     * Set in show; onPlatformIconClick dismisses it, so a click must come after show.
     */
    private Dialog mDialog;

    public MyPlatformListPage(OnekeyShare share) {
        mShare = share;
    }

    public void show(Context context) {
        MySharePlatformView view = new MySharePlatformView(context);
        view.setParent(this);
        // The OnekeyShare settings are applied to the view before it goes into the dialog and is
        // shown.
        mShare.initPlatformView(view);
        mDialog = new Dialog(context, R.style.Dialog_common);
        mDialog.setContentView(view);
        mDialog.setCanceledOnTouchOutside(true);
        Window window = mDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        // The layout is set on the window after setContentView, making the panel full width and
        // only as tall as its content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mDialog.show();
    }

    /**
     * MySharePlatformView 中点了平台图标: 关闭面板, 分享到所选平台.
     */
    public void onPlatformIconClick(View v, ArrayList<Object> platforms) {
        // The panel closes before sharing starts. Each entry is cast to Platform and shared in
        // list order with the same clicked view.
        mDialog.dismiss();
        for (Object platform : platforms) {
            mShare.onPlatformSelected(v, (Platform) platform);
        }
    }
}
