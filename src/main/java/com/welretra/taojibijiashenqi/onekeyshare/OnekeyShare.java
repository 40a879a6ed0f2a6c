/*
 * Collects share parameters, shows MyPlatformListPage, and shares to the platform the user picks.
 * The setters for title, text, url and similar values fill shareParamsMap. The button and title
 * setters are applied to the panel through initPlatformView. onPlatformSelected first tells the
 * optional click listener the grid position, then shares a copy of the parameters with this object
 * as the result listener. Each completion, error or cancel is shown as a toast on the main thread
 * using mContext.
 */
package com.welretra.taojibijiashenqi.onekeyshare;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.welretra.taojibijiashenqi.R;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

/**
 * 快捷分享: 收集分享参数, show 打开平台选择面板, 选中平台后分享到该平台并提示结果.
 */
public class OnekeyShare implements PlatformActionListener {

    /**
     * The keys written here become the Platform.ShareParams fields; each share sends a copy of
     * this map.
     */
    private HashMap<String, Object> shareParamsMap = new HashMap<String, Object>();
    /**
     * The toast context. show overwrites it, so the one passed to show is used unless
     * setMyShopActvity is called later.
     */
    private Context mContext;
    /**
     * Optional. If set, it gets the clicked item's position in the panel grid before sharing.
     */
    private MySharePlatformView.ShareDialogOnClickListener shareDialogOnClickListener;
    private int notifyIcon;
    private String notifyTitle;
    private boolean flag;
    private boolean silent;
    private String productId;
    private String storeId;
    private String caller;
    private String shareType;
    private String rebate;
    private String integral;
    private String tvShareTitle;
    private boolean isBtnCopyInfoHidden;
    private boolean isBtnPreHidden;
    private boolean isBtnEditHidden;
    private boolean isBtnDelHidden;

    public void setMyShopActvity(Context context) {
        this.mContext = context;
    }

    public void setShareDialogOnClickListener(MySharePlatformView.ShareDialogOnClickListener shareDialogOnClickListener) {
        this.shareDialogOnClickListener = shareDialogOnClickListener;
    }

    /** 分享时通知栏的图标和标题 */
    public void setNotification(int icon, String title) {
        notifyIcon = icon;
        notifyTitle = title;
    }

    public void setTitle(String title) {
        shareParamsMap.put("title", title);
    }

    public void setTitleUrl(String titleUrl) {
        shareParamsMap.put("titleUrl", titleUrl);
    }

    public void setText(String text) {
        shareParamsMap.put("text", text);
    }

    public void setImageUrl(String imageUrl) {
        shareParamsMap.put("imageUrl", imageUrl);
    }

    public void setUrl(String url) {
        shareParamsMap.put("url", url);
    }

    public void setSite(String site) {
        shareParamsMap.put("site", site);
    }

    public void setSiteUrl(String siteUrl) {
        shareParamsMap.put("siteUrl", siteUrl);
    }

    public void setComment(String comment) {
        shareParamsMap.put("comment", comment);
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public void setShareType(String shareType) {
        this.shareType = shareType;
    }

    public void setRebate(String rebate) {
        this.rebate = rebate;
    }

    public void setIntegral(String integral) {
        this.integral = integral;
    }

    /** 面板标题, 在 show 时设置到面板上 */
    public void setTvShareTitle(String tvShareTitle) {
        this.tvShareTitle = tvShareTitle;
    }

    public void setBtnCopyInfoHidden(boolean isBtnCopyInfoHidden) {
        this.isBtnCopyInfoHidden = isBtnCopyInfoHidden;
    }

    public void setBtnPreHidden(boolean isBtnPreHidden) {
        this.isBtnPreHidden = isBtnPreHidden;
    }

    public void setBtnEditHidden(boolean isBtnEditHidden) {
        this.isBtnEditHidden = isBtnEditHidden;
    }

    public void setBtnDelHidden(boolean isBtnDelHidden) {
        this.isBtnDelHidden = isBtnDelHidden;
    }

    /** 打开分享平台选择面板 */
    public void show(Context context) {
        // Storing the context here lets the result toasts use it even if setMyShopActvity was
        // never called.
        mContext = context;
        new MyPlatformListPage(this).show(context);
    }

    /** 面板创建后, 把标题和按钮设置交给它 */
    void initPlatformView(MySharePlatformView view) {
        // A null title leaves the panel's own default title in place.
        if (tvShareTitle != null) {
            view.setTvShareTitle(tvShareTitle);
        }
        // The hide flags default to false, so every button is shown unless its setter was called
        // with true.
        view.setBtnCopyInfoHidden(isBtnCopyInfoHidden);
        view.setBtnPreHidden(isBtnPreHidden);
        view.setBtnEditHidden(isBtnEditHidden);
        view.setBtnDelHidden(isBtnDelHidden);
    }

    /** 面板中点了一个平台: v 是该平台在面板表格中的项 */
    void onPlatformSelected(View v, Platform platform) {
        // The position is reported only when the clicked view sits directly in an AdapterView;
        // otherwise the listener is skipped and sharing still goes ahead.
        if (shareDialogOnClickListener != null && v.getParent() instanceof AdapterView) {
            shareDialogOnClickListener.onClick(((AdapterView<?>) v.getParent()).getPositionForView(v));
        }
        // Shares a fresh copy of the map, so setter calls made later do not change the parameters
        // of this share.
        Platform.ShareParams sp = new Platform.ShareParams(new HashMap<String, Object>(shareParamsMap));
        // Sets this object as the listener, so the outcome comes back through onComplete, onError
        // or onCancel.
        platform.setPlatformActionListener(this);
        platform.share(sp);
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
        showResult(R.string.share_completed);
    }

    @Override
    public void onError(Platform platform, int action, Throwable t) {
        showResult(R.string.share_failed);
    }

    @Override
    public void onCancel(Platform platform, int action) {
        showResult(R.string.share_canceled);
    }

    /** 平台的回调可能不在主线程, 提示放到主线程 */
    private void showResult(final int resId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Relies on mContext having been set by show or setMyShopActvity.
                Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
