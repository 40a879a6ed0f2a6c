/*
 * Plain holder for one share entry: label, enabled and disabled bitmaps, and click listener.
 */
package com.welretra.taojibijiashenqi.onekeyshare;

import android.graphics.Bitmap;
import android.view.View;

public class CustomerLogo {
	public String label;
	public Bitmap enableLogo;
	public Bitmap disableLogo;
	public View.OnClickListener listener;
}
