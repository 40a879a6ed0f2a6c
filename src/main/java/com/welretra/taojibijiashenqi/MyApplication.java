/*
 * Application object that sets up the image loader at start and remembers every activity
 * registered through addActivity so they can be finished together. It keeps the signed-in flag and
 * the token in shared preferences. Sign-out clears both stored values, brings the main screen
 * forward and finishes every other tracked activity. The avatar URL and the header-changed flag
 * live only in memory, so they are lost when the process ends.
 */
package com.welretra.taojibijiashenqi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.welretra.taojibijiashenqi.activity.LoginActivity_;
import com.welretra.taojibijiashenqi.activity.MainActivity;
import com.welretra.taojibijiashenqi.activity.MainActivity_;
import com.welretra.taojibijiashenqi.http.HttpConfigs;
import com.welretra.taojibijiashenqi.util.SharedPreferencesUtil;
import com.welretra.taojibijiashenqi.util.UILApplication;

import org.androidannotations.annotations.EApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open activities, the sign-in state and the avatar, and sets up the image loader.
 */
@EApplication
public class MyApplication extends Application {

	/**
	 * Set in onCreate; null until the application has been created.
	 */
	private static MyApplication instance;

	/**
	 * Only grows through addActivity; entries leave only through finishNoMainActivity or exitApp,
	 * so a finished activity stays listed until one of those runs.
	 */
	private final List<Activity> activities = new ArrayList<Activity>();

	private String avatartUrl;

	private boolean changeHeader;

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// The disk cache under Contents.imagepath has no size limit; this init must happen before
		// any displayImage call, which the image loader refuses while uninitialized.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.diskCache(new UnlimitedDiskCache(new File(Contents.imagepath)))
				.defaultDisplayImageOptions(UILApplication.setOptions())
				.build();
		ImageLoader.getInstance().init(config);
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public boolean isLogin(Context context) {
		return SharedPreferencesUtil.getInstance(context).getBooleanValue("isLogin");
	}

	public void setLogin(Context context, boolean isLogin) {
		SharedPreferencesUtil.getInstance(context).putBooleanValue("isLogin", isLogin);
	}

	/**
	 * Opens the sign-in screen when nobody is signed in.
	 */
	public boolean onCheckLogin(Context context) {
		if (isLogin(context)) {
			return true;
		}
		Intent intent = new Intent(context, LoginActivity_.class);
		// A non-activity context has no task to start into, so Android requires
		// FLAG_ACTIVITY_NEW_TASK there.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
		return false;
	}

	/**
	 * Signs out and goes back to the main screen.
	 */
	public void logout2Main() {
		// Clearing the flag and the token before starting the main screen means it already sees
		// the user as signed out.
		setLogin(this, false);
		HttpConfigs.setToken(this, "");
		Intent intent = new Intent(this, MainActivity_.class);
		// CLEAR_TOP finishes activities above an existing main screen in its task; NEW_TASK is
		// needed because an Application context starts it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finishNoMainActivity();
	}

	public void finishNoMainActivity() {
		// Iterates over a copy because removing from the list being walked would throw
		// ConcurrentModificationException; main screens, including generated subclasses, are kept.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (!(activity instanceof MainActivity)) {
				activity.finish();
				activities.remove(activity);
			}
		}
	}

	public void exitApp() {
		// Nothing is removed inside the loop, so the list itself can be walked; it is emptied
		// afterwards.
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
	}

	public void displayImage(String url, ImageView imageView) {
		ImageLoader.getInstance().displayImage(url, imageView);
	}

	public void loadHeader(String url, ImageView imageView) {
		// The same default profile picture covers loading, an empty URL and a failed load; the
		// image is also cached on disk.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.empty_profile_halo_large)
				.showImageForEmptyUri(R.drawable.empty_profile_halo_large)
				.showImageOnFail(R.drawable.empty_profile_halo_large)
				.cacheOnDisk(true)
				.build();
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}

	public String getAvatartUrl() {
		return avatartUrl;
	}

	public void setAvatartUrl(String avatartUrl) {
		this.avatartUrl = avatartUrl;
	}

	public boolean isChangeHeader() {
		return changeHeader;
	}

	public void setChangeHeader(boolean changeHeader) {
		this.changeHeader = changeHeader;
	}
}
