/*
 * Fragment base that fills the shared title bar and routes navigation, toasts and HTTP reply
 * handling to the hosting activity, which must be a BaseActivity. The title-bar fields are
 * injected by AndroidAnnotations once the fragment's view exists, so the setTop helpers only work
 * after that point. Subclasses hook in through onAfterViews and by overriding onClick. The reply
 * and load-end helpers check getView() first, so work that finishes after the view is destroyed is
 * dropped instead of reaching the activity.
 */
package com.welretra.taojibijiashenqi;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welretra.taojibijiashenqi.widget.xlistview.XListView;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * Base of the fragments: the same title bar as BaseActivity; the rest is handed to the hosting
 * BaseActivity.
 */
@EFragment
public abstract class BaseFragment extends Fragment implements OnClickListener {

	@ViewById
	protected EditText et_top_title, et_seacrh_keyword;
	@ViewById
	protected TextView tv_top_title, tv_right_title, tv_search_type;
	@ViewById
	protected ImageButton iv_top_left, iv_top_right;
	@ViewById
	protected LinearLayout ll_search;

	protected Context mContext;

	/**
	 * Subclasses put their view setup here.
	 */
	protected abstract void onAfterViews();

	/**
	 * Empty by default so a subclass overrides it only when it registers this fragment as a click
	 * listener.
	 */
	@Override
	public void onClick(View v) {

	}

	/**
	 * Throws ClassCastException if the host is not a BaseActivity, and yields null when the
	 * fragment is detached, so every delegating call below needs an attached fragment.
	 */
	private BaseActivity host() {
		return (BaseActivity) getActivity();
	}

	protected void setTopViewTitle(CharSequence title) {
		tv_top_title.setText(title);
	}

	/**
	 * Makes the right-hand text action visible and wires it; the left and right image buttons are
	 * left untouched.
	 */
	protected void setTopViewTitleRight(CharSequence title, CharSequence text, OnClickListener listener) {
		tv_top_title.setText(title);
		tv_right_title.setVisibility(View.VISIBLE);
		tv_right_title.setText(text);
		tv_right_title.setOnClickListener(listener);
	}

	protected void setTopView(CharSequence title, int left, OnClickListener listener, int right,
			OnClickListener listener2) {
		tv_top_title.setText(title);
		iv_top_left.setVisibility(View.VISIBLE);
		iv_top_left.setImageResource(left);
		iv_top_left.setOnClickListener(listener);
		iv_top_right.setVisibility(View.VISIBLE);
		iv_top_right.setImageResource(right);
		iv_top_right.setOnClickListener(listener2);
	}

	public void turnToActivity(Class<?> classz) {
		startActivity(new Intent(getActivity(), classz));
	}

	/**
	 * The receiving activity reads the extras under the keys "int" and "string".
	 */
	public void turnToActivity(Class<?> classz, int flag, String text) {
		Intent intent = new Intent(getActivity(), classz);
		intent.putExtra("int", flag);
		intent.putExtra("string", text);
		startActivity(intent);
	}

	public void turnToSearch(Contents.SearchType searchType) {
		host().turnToSearch(searchType);
	}

	public void turnToGoodsDeatil(String productId) {
		host().turnToGoodsDeatil(productId);
	}

	public void showToast(int msgResId) {
		host().showToast(msgResId);
	}

	public void showToast(String msg) {
		host().showToast(msg);
	}

	/**
	 * A reply that arrives after this fragment's views are gone (its tab was left) is not handled.
	 */
	public Boolean handleHttpResult(String responseString, boolean node, boolean showtag) {
		// Short-circuits: with no view the host is never consulted and the result is false.
		return getView() != null && host().handleHttpResult(responseString, node, showtag);
	}

	protected void handleShowLoadMore(XListView mXListView, String responseString, int pageIndex) {
		host().handleShowLoadMore(mXListView, responseString, pageIndex);
	}

	public void onLoadEnded(XListView mXListView) {
		if (getView() != null) {
			host().onLoadEnded(mXListView);
		}
	}
}
