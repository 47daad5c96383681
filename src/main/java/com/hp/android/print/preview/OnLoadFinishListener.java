/*
 * Callback for a bitmap load that either succeeded or failed.
 */
package com.hp.android.print.preview;

import android.graphics.Bitmap;

public interface OnLoadFinishListener {

	public void onFinished(Bitmap bitmap);

	public void onFail(Exception lastException, OutOfMemoryError outOfMemory);

}
