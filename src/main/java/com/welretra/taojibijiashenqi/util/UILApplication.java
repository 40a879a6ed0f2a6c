/*
 * Builds the image loader's display options from one builder: the same default drawable while
 * loading, for an empty URI and on failure, with memory and disk caching.
 */
package com.welretra.taojibijiashenqi.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.welretra.taojibijiashenqi.R;

/**
 * Display options of the image loader.
 */
public class UILApplication {

	public static DisplayImageOptions setOptions() {
		return builder().build();
	}

	/**
	 * cornerRadius rounds the image's corners, in pixels.
	 */
	public static DisplayImageOptions setOptions(int cornerRadius) {
		return builder().displayer(new RoundedBitmapDisplayer(cornerRadius)).build();
	}

	/**
	 * A fresh builder on each call keeps the rounded displayer out of the plain options.
	 */
	private static DisplayImageOptions.Builder builder() {
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_default)
				.showImageForEmptyUri(R.drawable.ic_default)
				.showImageOnFail(R.drawable.ic_default)
				.cacheInMemory(true)
				.cacheOnDisk(true);
	}
}
