/*
 * Launches ImageSelectActivity for exactly one image, in single mode and with nothing preselected,
 * so the picked path arrives in this fragment's onActivityResult.
 */
package com.welretra.taojibijiashenqi.image;

import com.welretra.taojibijiashenqi.BaseFragment;

import org.androidannotations.annotations.EFragment;

/**
 * 带图片选择的Fragment：选图结果以请求码8、extra "select_result"返回本fragment的onActivityResult。
 */
@EFragment
public abstract class BaseSelectFragment extends BaseFragment {

	/**
	 * 单选一张图片
	 */
	protected void onSelectPhoto() {
		startActivityForResult(ImageSelectActivity.getIntent(getActivity(), 1, true, null),
				BaseSelectActivity.REQUEST_IMAGE);
	}
}
