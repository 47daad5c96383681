/*
 * Holds one shared bitmap: each createBitmap call recycles the previous one, if not already
 * recycled, before allocating its replacement, so earlier results become unusable.
 */
package com.hp.ij.ereader.utils;

import android.graphics.Bitmap;

public class BitmapWrapperUtil {

    private static final String TAG = BitmapWrapperUtil.class.getSimpleName();

	private static Bitmap bmp;

	public static Bitmap createBitmap(int width, int height, Bitmap.Config bitmapConfig) {
		if (bmp != null) {
			if (!bmp.isRecycled()) {
				bmp.recycle();
				System.gc();
			}
		}

		bmp = Bitmap.createBitmap(width, height, bitmapConfig);
		return bmp;
	}
}
