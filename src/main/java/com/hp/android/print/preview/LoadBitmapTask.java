/*
 * Decodes an image from a content Uri on a background thread, optionally turns it grayscale, and
 * reports the bitmap or the captured failure to a listener on the UI thread. doInBackground picks
 * a size from the device memory class, calls Util.makeBitmap and stores any error in a field
 * instead of throwing. onPostExecute then reads those fields to choose between onFinished and
 * onFail.
 */
package com.hp.android.print.preview;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.utils.Log;
import com.hp.eprint.utils.UriException;
import com.hp.eprint.utils.Util;

import java.io.FileNotFoundException;

class LoadBitmapTask extends AsyncTask<Uri, Void, Bitmap> {
	private static final String TAG = LoadBitmapTask.class.getName();

	private Context mContext;
	private Boolean mIsGrayScale;

	/**
	 * Set on the worker thread; a non-null value here or in mOutOfMemory sends the result to
	 * onFail instead of onFinished.
	 */
	private Exception mLastException;
	private OutOfMemoryError mOutOfMemory;

	private OnLoadFinishListener listener;

	private final Util.MakeBitmapInfo decodeInfo = new Util.MakeBitmapInfo();

	public LoadBitmapTask(Context context, OnLoadFinishListener listener, boolean isGrayScale) {
		this.mContext = context;
		this.mIsGrayScale = isGrayScale;
		this.listener = listener;
	}

	@Override
	protected Bitmap doInBackground(Uri... uris) {

		// Only the first Uri is used.
		Uri imageUri = uris[0];
		Bitmap baseBitmap = null;
		int bigBitmap;

		boolean bDebug = false;
		
		try {

			// The memory-class tier is multiplied by 256 before it goes to makeBitmap; a memory
			// class of 32 gives tier 1536 and the value 393216.
			bigBitmap = getBitmapSize()*256;

			try {

				baseBitmap = Util.makeBitmap(bigBitmap, imageUri, mContext.getContentResolver(), decodeInfo);

			} catch (OutOfMemoryError e) {
				Log.e(TAG, "Failed to allocate sample! Preview will not be shown!");
				mOutOfMemory = e;
				return null;
			} catch (FileNotFoundException e) {
				Log.e(TAG, "File not found! Preview will not be shown!");
				mLastException = e;
				return null;
			} catch (UriException e) {
				Log.e(TAG, "Uri is not valid! Preview will not be shown!");
				mLastException = e;
				return null;
			} catch (Exception e) {
				Log.e(TAG, "Other exception", e);
				mLastException = e;
				return null;
			}
			
			
			if (baseBitmap != null) {
				Log.d(TAG,
						"baseBitmap Measures: width="+baseBitmap.getWidth()+", height="
								+baseBitmap.getHeight());
			}
				
			// If makeBitmap returned null without throwing, the conversion fails on the null
			// bitmap and that exception goes to onFail; with grayscale off, the null reaches
			// onFinished.
			if (mIsGrayScale) {
				try {
					baseBitmap = convertToGrayScale(baseBitmap);

				} catch (OutOfMemoryError e) {
					Log.e(TAG, "Failed to allocate sample! Preview will not be shown!");
					mOutOfMemory = e;
					return null;
				} catch (Exception e) {
					Log.e(TAG, "Other exception", e);
					mLastException = e;
					return null;
				} 
			}
			
			return baseBitmap;
		} finally {
			if (bDebug)
			Log.d(TAG,
					"baseBitmap Measures: width="+baseBitmap.getWidth()+", height="
					+baseBitmap.getHeight());
		}
		
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (listener != null) {
			if (mLastException == null && mOutOfMemory == null) {
				listener.onFinished(result);
			} else {
				listener.onFail(mLastException, mOutOfMemory);
			}
		}
	}

	/**
	 * Maps ActivityManager.getMemoryClass, the app heap limit in megabytes, to a tier; each bound
	 * is exclusive, so a class of 24 falls in the below-32 tier and yields 1024.
	 */
	private int getBitmapSize() {
		ActivityManager activityManager = (ActivityManager) EprintApplication.getAppContext().getSystemService(
				Context.ACTIVITY_SERVICE);
		int memoryClass = activityManager.getMemoryClass();

		int bigBitmap;

		if (memoryClass < 16) {
			bigBitmap = 256;
		} else if (memoryClass < 24) {
			bigBitmap = 512;
		} else if (memoryClass < 32) {
			bigBitmap = 1024;
		} else if (memoryClass < 48) {
			bigBitmap = 1536;
		} else {
			bigBitmap = 2048;
		}

		return bigBitmap;

	}
	
	/**
	 * The input bitmap is recycled before returning, so callers must use only the returned copy.
	 */
	private Bitmap convertToGrayScale(Bitmap baseBitmap) throws OutOfMemoryError,
			Exception {

		Bitmap backGrBitmap = null, grayScaleBitmap = null;

		// The copy must be mutable so the canvas can draw on it; RGB_565 keeps no alpha channel.
		backGrBitmap = baseBitmap.copy(Bitmap.Config.RGB_565, true);
		Canvas c = new WhiteCanvas(backGrBitmap);

		Paint p = new Paint();
		ColorMatrix cm = new ColorMatrix();
		// Saturation 0 removes all colour from the original as it is drawn over the copy.
		cm.setSaturation(0);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
		p.setColorFilter(filter);

		c.drawBitmap(baseBitmap, 0, 0, p);

		grayScaleBitmap = backGrBitmap;
		baseBitmap.recycle();

		return grayScaleBitmap;

	}

}
