/*
 * Rotate, flip and scale each build a new bitmap and never change the input, and transform
 * recycles only the intermediate bitmap it made itself. The cache helpers write encoded bytes to a
 * file and later delete that file and drop its entry from a SparseArray keyed by index.
 * startBackgroundJob shows a progress dialog on the calling thread and runs the job on a new
 * thread. BackgroundJob is registered as a lifecycle listener of the activity and dismisses the
 * dialog when the job finishes or the activity is destroyed, whichever comes first.
 */
package com.hp.android.print.cropimage;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Bitmap and file helpers of the crop screens: rotate, flip, scale to an output size or a page,
 * store an edited image in the cache and release it again, and run a job off the UI thread behind
 * a progress dialog.
 */
public final class Util {

    private Util() {
    }

    /**
     * Returns a copy of the bitmap turned by the given degrees; 0 (or a null bitmap) returns the
     * bitmap itself.
     */
    public static Bitmap rotateImage(Bitmap bitmap, int degrees) {
        // Any multiple of 360, negative ones included, counts as no turn, so -720 % 360 is 0 and
        // the input comes back; 90 gives a new bitmap with width and height swapped.
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap flipHorizontally(Bitmap bitmap) {
        return flip(bitmap, -1, 1);
    }

    public static Bitmap flipVertically(Bitmap bitmap) {
        return flip(bitmap, 1, -1);
    }

    /**
     * A negative scale on one axis mirrors that axis: (-1, 1) swaps left and right, (1, -1) swaps
     * top and bottom, and the size stays the same.
     */
    private static Bitmap flip(Bitmap bitmap, float sx, float sy) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.preScale(sx, sy);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Scales the bitmap, keeping its aspect ratio, to the largest size that fits inside the page.
     */
    public static Bitmap fitToPage(Bitmap bitmap, Rect page) {
        // A page with no area returns the input; otherwise the scale would be 0 and the image
        // would shrink to 1 x 1.
        if (bitmap == null || page.width() <= 0 || page.height() <= 0) {
            return bitmap;
        }
        // The smaller ratio is the one that fits both sides: a 400x300 bitmap on a 200x200 page
        // gives min(0.5, 0.667) = 0.5 and an output of 200x150.
        float scale = Math.min((float) page.width() / bitmap.getWidth(),
                (float) page.height() / bitmap.getHeight());
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        // When rounding gives back the same size, no copy is made and the input itself is
        // returned.
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Scales the source so it covers targetWidth x targetHeight and crops the centre to exactly
     * that size. A source smaller than the target is enlarged only when scaleUp is set; otherwise
     * it is centred on a target-sized bitmap. The source itself may be returned unchanged.
     */
    public static Bitmap transform(Matrix scaler, Bitmap source, int targetWidth, int targetHeight,
            boolean scaleUp) {
        int deltaX = source.getWidth() - targetWidth;
        int deltaY = source.getHeight() - targetHeight;
        // Without scaleUp, a source short on either side is copied unscaled: a 100x50 source with
        // an 80x80 target gives src (10,0,90,50) and dst (0,15,80,65), so the middle 80 columns
        // are centred vertically and the rest of the target is left unfilled.
        if (!scaleUp && (deltaX < 0 || deltaY < 0)) {
            Bitmap target = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.RGB_565);
            android.graphics.Canvas canvas = new android.graphics.Canvas(target);
            int left = Math.max(0, deltaX / 2);
            int top = Math.max(0, deltaY / 2);
            Rect src = new Rect(left, top, left + Math.min(targetWidth, source.getWidth()),
                    top + Math.min(targetHeight, source.getHeight()));
            int dstX = (targetWidth - src.width()) / 2;
            int dstY = (targetHeight - src.height()) / 2;
            Rect dst = new Rect(dstX, dstY, targetWidth - dstX, targetHeight - dstY);
            canvas.drawBitmap(source, src, dst, null);
            return target;
        }

        float sourceAspect = (float) source.getWidth() / source.getHeight();
        float targetAspect = (float) targetWidth / targetHeight;
        // The relatively shorter side is scaled to fit, so the other side overflows and is
        // cropped: a 400x200 source for a 100x100 target has aspect 2 > 1 and scale 0.5, which
        // gives 200x100 and a crop starting at x = 50.
        float scale = sourceAspect > targetAspect
                ? (float) targetHeight / source.getHeight()
                : (float) targetWidth / source.getWidth();
        // A matrix supplied by the caller is reused, and setScale overwrites whatever it held
        // before.
        Matrix matrix = scaler != null ? scaler : new Matrix();
        matrix.setScale(scale, scale);
        Bitmap scaled = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

        int left = Math.max(0, (scaled.getWidth() - targetWidth) / 2);
        int top = Math.max(0, (scaled.getHeight() - targetHeight) / 2);
        Bitmap result = Bitmap.createBitmap(scaled, left, top,
                Math.min(targetWidth, scaled.getWidth()), Math.min(targetHeight, scaled.getHeight()));
        // scaled can be the source when no change was needed, and result can be scaled when the
        // crop covers all of it; only a true intermediate is recycled, so neither the caller's
        // bitmap nor the returned one is freed.
        if (scaled != source && scaled != result) {
            scaled.recycle();
        }
        return result;
    }

    /**
     * A null argument is ignored and an IOException from close is swallowed, so this can sit in a
     * finally block without hiding an earlier exception.
     */
    public static void closeSilently(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing to do
        }
    }

    /**
     * Writes the encoded image to the file and returns the file's Uri. The list of the job's
     * Uris is not changed here; the caller puts the returned Uri in its place.
     */
    public static Uri storeBmpOnCache(Context context, ArrayList<Uri> fileUris,
            ByteArrayOutputStream bytes, File file) throws IOException {
        File parent = file.getParentFile();
        // Missing parent folders are created first; if that fails, the FileOutputStream below
        // throws an IOException to the caller, and an existing file is overwritten.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            bytes.writeTo(out);
        } finally {
            closeSilently(out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Deletes the cached file kept at the index and forgets it. An index with no entry is
     * ignored.
     */
    public static void releaseUri(SparseArray<Uri> uris, int index) {
        if (uris == null) {
            return;
        }
        Uri uri = uris.get(index);
        if (uri != null) {
            if (uri.getPath() != null) {
                // The file is deleted through the Uri's path, which suits file Uris such as those
                // storeBmpOnCache returns; the entry is removed whether or not the delete
                // succeeded.
                new File(uri.getPath()).delete();
            }
            uris.remove(index);
        }
    }

    /**
     * Runs the job on a new thread while a progress dialog shows. When the job ends, the dialog
     * is dismissed through the handler; closing the activity first dismisses it at once.
     */
    public static void startBackgroundJob(MonitoredActivity activity, String title, String message,
            Runnable job, Handler handler) {
        // The dialog is indeterminate and cannot be cancelled, so the user waits for the job to
        // end or leaves the activity.
        ProgressDialog dialog = ProgressDialog.show(activity, title, message, true, false);
        new Thread(new BackgroundJob(activity, job, dialog, handler)).start();
    }

    private static final class BackgroundJob implements Runnable, MonitoredActivity.LifeCycleListener {
        private final MonitoredActivity activity;
        private final ProgressDialog dialog;
        private final Runnable job;
        private final Handler handler;
        /**
         * Both ways of ending share this cleanup: it unregisters the listener, and it dismisses
         * the dialog only while the dialog still has a window.
         */
        private final Runnable cleanup = new Runnable() {
            public void run() {
                activity.removeLifeCycleListener(BackgroundJob.this);
                if (dialog.getWindow() != null) {
                    dialog.dismiss();
                }
            }
        };

        BackgroundJob(MonitoredActivity activity, Runnable job, ProgressDialog dialog, Handler handler) {
            this.activity = activity;
            this.dialog = dialog;
            this.job = job;
            this.handler = handler;
            // The listener is registered in the constructor, before the thread starts, so a
            // destroy that happens while the job runs is always seen.
            activity.addLifeCycleListener(this);
        }

        public void run() {
            try {
                job.run();
            } finally {
                // Posting in finally dismisses the dialog on the handler's thread even when the
                // job throws.
                handler.post(cleanup);
            }
        }

        public void onActivityCreated(MonitoredActivity activity) {
        }

        /**
         * On destroy the cleanup runs at once, and any copy the job has already queued is removed
         * so that copy does not run a second time.
         */
        public void onActivityDestroyed(MonitoredActivity activity) {
            cleanup.run();
            handler.removeCallbacks(cleanup);
        }

        /**
         * Start and stop show and hide the dialog so that it follows the activity's visibility.
         */
        public void onActivityStarted(MonitoredActivity activity) {
            dialog.show();
        }

        public void onActivityStopped(MonitoredActivity activity) {
            dialog.hide();
        }
    }
}
