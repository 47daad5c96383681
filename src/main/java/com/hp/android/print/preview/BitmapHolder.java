/*
 * Holds one Bitmap in a static field shared across the process.
 */
package com.hp.android.print.preview;

import android.graphics.Bitmap;

public class BitmapHolder {
	public static Bitmap bitmap;
}
