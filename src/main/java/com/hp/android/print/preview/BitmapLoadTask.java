/*
 * Decodes the first given Uri on a background thread into a size-bounded bitmap, optionally turns
 * it into grayscale, and hands the outcome to a listener on the UI thread. doInBackground
 * delegates to decodeBitmap, which never throws for decode failures. Instead it stores the failure
 * in the exception or memoryError field and returns null. onPostExecute then calls deliverResult,
 * which reads those same fields to choose between the listener's success and failure callbacks.
 * The fields therefore carry state from the background step to the UI step of a single run.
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
import com.hp.android.print.utils.Logger;
import com.hp.eprint.utils.AndroidUtils;
import com.hp.eprint.utils.ImageException;

import java.io.FileNotFoundException;

class BitmapLoadTask extends AsyncTask<Uri, Void, Bitmap> {

    private static final String TAG = BitmapLoadTask.class.getName();
    private Context context;
    private final AndroidUtils.DecodeResult loadOptions = new AndroidUtils.DecodeResult();
    /**
     * Set on the background thread by decodeBitmap and read on the UI thread by deliverResult; a
     * non-null value in either field means the load failed.
     */
    private Exception exception;
    private OutOfMemoryError memoryError;

    /**
     * When null, the result is computed but dropped by deliverResult.
     */
    private BitmapLoadListener listener;
    private Boolean grayscale;

    public BitmapLoadTask(Context context, BitmapLoadListener listener, boolean grayscale) {
        this.context = context;
        this.grayscale = grayscale;
        this.listener = listener;
    }

    /**
     * Maps the app's memory class in megabytes to a size bound, e.g. a memory class of 20 falls in
     * the 16–23 band and gives 512; below 16 gives 256, and 48 or more gives 2048.
     */
    private int getSampleSize() {
        final ActivityManager manager = (ActivityManager)
                EprintApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        int max;
        final int memClass = manager.getMemoryClass();
        if (memClass < 16) {
            max = 256;
        } else if (memClass < 24) {
            max = 512;
        } else if (memClass < 32) {
            max = 1024;
        } else if (memClass < 48) {
            max = 1536;
        } else {
            max = 2048;
        }
        return max;
    }

    /**
     * Copies the pixels into a mutable ARGB_8888 bitmap whose canvas is first filled white, then
     * redraws the original through a zero-saturation filter. The input bitmap is recycled, so the
     * caller must only use the returned copy.
     */
    private Bitmap toGrayscale(final Bitmap bitmap) {
        final Bitmap grayScaledBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        final Canvas canvas = new WhiteBackgroundCanvas(grayScaledBitmap);
        final Paint paint = new Paint();
        final ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorMatrixColorFilter colorFilter =
                new ColorMatrixColorFilter(matrix);
        paint.setColorFilter(colorFilter);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        bitmap.recycle();

        return grayScaledBitmap;
    }


    /**
     * Callers must pass at least one Uri, because uris[0] is read outside the try blocks; only the
     * first Uri is decoded.
     */
    protected Bitmap decodeBitmap(final Uri... uris) {
        Bitmap baseBitmap = null;
        final Uri uri = uris[0];
        // The bound is multiplied by 256 before decoding, e.g. 512 becomes 131072 for a memory
        // class of 20.
        int sampleSize = getSampleSize();
        try {
            // Specific failures are caught before the generic Exception so each is logged with its
            // own message; every path stores the failure and returns null, so nothing propagates
            // to AsyncTask.
            try {
                baseBitmap = AndroidUtils.decodeSampledBitmap(sampleSize * 256, uri,
                        context.getContentResolver(), loadOptions);
            } catch (OutOfMemoryError e) {
                Logger.warning(TAG, "Failed to allocate sample! Preview will not be shown!");
                memoryError = e;
                return null;
            } catch (FileNotFoundException fileNotFoundException) {
                Logger.warning(TAG, "File not found! Preview will not be shown!");
                exception = fileNotFoundException;
                return null;
            } catch (ImageException imageException) {
                Logger.warning(TAG, "Uri is not valid! Preview will not be shown!");
                exception = imageException;
                return null;
            } catch (Exception e) {
                Logger.warning(TAG, "Other exception", e);
                exception = e;
                return null;
            }
        } finally {
            // The finally block logs the dimensions only when decoding produced a bitmap,
            // including when the method later fails during the grayscale step.
            if (baseBitmap != null) {
                Logger.info(TAG, "baseBitmap Measures: width=" + baseBitmap.getWidth() + ", height=" + baseBitmap.getHeight());
            }
        }

        // The conversion allocates a second full ARGB_8888 copy, so it can run out of memory even
        // after decoding succeeded; that failure is recorded the same way.
        if (grayscale) {
            try {
                return toGrayscale(baseBitmap);
            } catch (OutOfMemoryError e) {
                Logger.warning(TAG, "Failed to allocate sample! Preview will not be shown!");
                memoryError = e;
                return null;
            } catch (Exception e) {
                Logger.warning(TAG, "Other exception", e);
                exception = e;
                return null;
            }
        }

        return baseBitmap;
    }

    /**
     * A recorded failure takes precedence over the bitmap; a null bitmap with neither field set
     * still goes to onBitmapLoaded.
     */
    protected void deliverResult(final Bitmap bitmap) {
        if (listener != null) {
            if (exception != null || memoryError != null) {
                listener.onBitmapFailed(exception, memoryError);
            } else {
                listener.onBitmapLoaded(bitmap);
            }
        }
    }

    @Override
    protected Bitmap doInBackground(final Uri... uris) {
        return decodeBitmap(uris);
    }

    @Override
    protected void onPostExecute(final Bitmap bitmap) {
        deliverResult(bitmap);
    }
}
