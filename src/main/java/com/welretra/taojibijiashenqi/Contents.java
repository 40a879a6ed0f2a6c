package com.welretra.taojibijiashenqi;

import android.os.Environment;

/**
 * App-wide constants: storage paths and the search type.
 */
public class Contents {

	public static final String rootpath = Environment.getExternalStorageDirectory().getPath() + "/taojibijia";

	/** Image cache of the image loader, emptied by "clear cache". */
	public static final String imagepath = rootpath + "/images";

	/** Where the update download is written. */
	public static final String apkdir = rootpath + "/download";

	public static final String apkpath = apkdir + "/taojibijia.apk";

	public enum SearchType {
		GOODS, SHOP
	}
}
