// Stand-in for ShareSDK (cn.sharesdk), which can't be had here:
// a share target. share() does not reach the network: it records what would be shared
// (test hooks getLastShareParams(), getShareCount()) and reports completion to the
// PlatformActionListener set by the app, if any.
package cn.sharesdk.framework;

import java.util.HashMap;

public abstract class Platform {

    public static final int ACTION_SHARE = 9;

    private PlatformActionListener listener;
    private ShareParams lastShareParams;
    private int shareCount;

    public abstract String getName();

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void share(ShareParams params) {
        synchronized (this) {
            lastShareParams = params;
            shareCount++;
        }
        if (listener != null) {
            listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
        }
    }

    /** Test hook: the last parameters shared to this platform, or null. */
    public synchronized ShareParams getLastShareParams() {
        return lastShareParams;
    }

    /** Test hook: how many times share() was called on this platform. */
    public synchronized int getShareCount() {
        return shareCount;
    }

    /** What is shared: title, titleUrl, text, imageUrl, url, site, siteUrl, comment. */
    public static class ShareParams {

        private final HashMap<String, Object> params;

        public ShareParams(HashMap<String, Object> params) {
            this.params = params;
        }

        public String getTitle() {
            return (String) params.get("title");
        }

        public String getText() {
            return (String) params.get("text");
        }

        public String getImageUrl() {
            return (String) params.get("imageUrl");
        }

        public String getUrl() {
            return (String) params.get("url");
        }

        public HashMap<String, Object> toMap() {
            return params;
        }
    }
}
