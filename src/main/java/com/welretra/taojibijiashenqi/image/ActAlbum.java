/*
 * Full-screen image viewer. The image_list extra supplies the URLs, and a ViewPager creates one
 * image view per page and loads its URL through the image loader. A position label such as 2/5
 * follows the current page.
 */
package com.welretra.taojibijiashenqi.image;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welretra.taojibijiashenqi.R;

import java.util.List;

/**
 * 全屏看图：extra "image_list"为图片地址列表，左右滑动翻页，点图片关闭。
 */
public class ActAlbum extends Activity {

	private List<String> mUrls;
	private TextView mIndicator;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_album);
		mUrls = (List<String>) getIntent().getSerializableExtra("image_list");
		mIndicator = (TextView) findViewById(R.id.indicator);
		ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setAdapter(new AlbumAdapter());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				showIndicator(position);
			}
		});
		// The page-change callback does not fire for the first page, so the label is set once
		// here; with three URLs it reads 1/3.
		showIndicator(0);
	}

	private void showIndicator(int position) {
		mIndicator.setText((position + 1) + "/" + mUrls.size());
	}

	private class AlbumAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mUrls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page gets a fresh view, so destroyItem simply detaches whatever object the
			// pager hands back.
			ImageView image = new ImageView(ActAlbum.this);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
			container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// Loading is asynchronous; the view is added and returned before the image arrives.
			ImageLoader.getInstance().displayImage(mUrls.get(position), image);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
