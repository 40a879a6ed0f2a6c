/*
 * Screen that loads the url extra in a JavaScript-enabled WebView under the title bar.
 */
package com.welretra.taojibijiashenqi.activity;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.welretra.taojibijiashenqi.BaseActivity;
import com.welretra.taojibijiashenqi.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * Shows a web page; the loading picture stays until the page has loaded.
 */
@EActivity(R.layout.activity_web)
public class WebActivity extends BaseActivity {

	@Extra
	String url;

	@Extra
	String title;

	@ViewById
	WebView webview;

	@ViewById
	ImageView webViewGif;

	@AfterViews
	@Override
	protected void onAfterView() {
		mContext = this;
		// A missing title extra shows an empty title rather than null.
		setTopViewTitleBack(title == null ? "" : title);
		webview.getSettings().setJavaScriptEnabled(true);
		// Setting a WebViewClient keeps link navigation inside this WebView; onPageFinished also
		// fires for later pages, after the picture is already gone.
		webview.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				webViewGif.setVisibility(View.GONE);
			}
		});
		webview.loadUrl(url);
	}
}
