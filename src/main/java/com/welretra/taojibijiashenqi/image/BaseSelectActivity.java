/*
 * Base screen for picking local images. initSelect binds a grid of the chosen paths plus an add
 * cell; the add cell opens the picker with the current selection and the grid's limit. remove
 * drops one path and refreshes the grid.
 */
package com.welretra.taojibijiashenqi.image;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.welretra.taojibijiashenqi.BaseActivity;

import org.androidannotations.annotations.EActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 带图片选择的Activity：initSelect给网格加上缩略图和“添加图片”格，选图结果以请求码8、
 * extra "select_result"（ArrayList&lt;String&gt;）返回子类的onActivityResult。
 */
@EActivity
public abstract class BaseSelectActivity extends BaseActivity {

	/** 最多可选图片数 */
	protected static final int IMAGE_MAX_SIZE = 5;
	protected static final int REQUEST_IMAGE = 8;

	/** 已选图片的本地路径 */
	protected List<String> mItems = new ArrayList<String>();
	protected SelectImageAdapter mAdapter;

	@Override
	protected void onAfterView() {
	}

	/**
	 * 初始化已选图片网格，点击“添加图片”格打开多图选择
	 */
	protected void initSelect(GridView grid, final int maxCount) {
		mAdapter = new SelectImageAdapter(this, maxCount);
		mAdapter.add(mItems);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mAdapter.isAddItem(position)) {
					// Passes a copy of the current paths so the picker starts from the existing
					// selection.
					Intent intent = ImageSelectActivity.getIntent(BaseSelectActivity.this, maxCount, false,
							new ArrayList<String>(mItems));
					startActivityForResult(intent, REQUEST_IMAGE);
				}
			}
		});
	}

	/**
	 * 移除第position张已选图片
	 */
	protected void remove(int position) {
		// Positions at or past the end of the list, such as the add cell, are ignored; initSelect
		// must already have set mAdapter.
		if (position < mItems.size()) {
			mItems.remove(position);
			mAdapter.add(mItems);
		}
	}

	/**
	 * 单选一张图片
	 */
	protected void onSelectPhoto() {
		// Limit of one and no preset selection.
		startActivityForResult(ImageSelectActivity.getIntent(this, 1, true, null), REQUEST_IMAGE);
	}
}
