/*
 * Turns a Picture or a Bitmap into a list of page images in the background and reports them on the
 * UI thread. A Picture is first drawn into an ARGB bitmap. A portrait image is cut into horizontal
 * strips whose height comes from PageLayoutUtils for the paper size, while a landscape image
 * becomes one page. Each strip is compressed to JPEG and stored in the cache under the prefix plus
 * a running page number. On success the files are locked through the IntelligentFileDeletion
 * service and passed to the pages listener; any failure goes to the optional too-big listener and
 * to an analytics event.
 */
package com.hp.android.print.webbrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.hp.android.print.file.IntelligentFileDeletion;
import com.hp.android.print.preview.PageLayoutUtils;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.PrintUriUtils;
import com.hp.android.print.utils.Result;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.eprint.options.PaperSize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Splits a rendered page into page-sized JPEG images and hands their URIs to a listener.
 */
public class PagePrintTask extends AsyncTask<Void, Void, Result<ArrayList<Uri>>> {

    private static final String TAG = PagePrintTask.class.getName();
    private static final int JPEG_QUALITY = 100;
    private static final String DEFAULT_PREFIX = "Page_";
    private static final String JPEG_EXTENSION = ".jpg";

    public interface OnTooBigListener {
        void onTooBig();
    }

    public interface OnPagesReadyListener {
        void onPagesReady(ArrayList<Uri> pages);
    }

    /**
     * Holds the application context weakly, not the activity; steps that need it are skipped or
     * fail once it has been collected.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Copy of the launching activity's intent, later reused as the base of the file-locking
     * service intent.
     */
    private final Intent intent;

    private Picture picture;
    private Bitmap bitmap;
    private final PaperSize printJob;
    private String fileNamePrefix;
    /**
     * Counts stored pages from 0 and names the files, e.g. Page_0.jpg, Page_1.jpg.
     */
    private int pageCount;
    private OnPagesReadyListener pagesListener;
    private OnTooBigListener tooBigListener;

    public PagePrintTask(Picture picture, PaperSize paperSize, OnPagesReadyListener listener, Activity activity) {
        this(paperSize, activity);
        this.picture = picture;
        this.pagesListener = listener;
        this.bitmap = null;
    }

    /**
     * picture stays null from the private constructor, so splitPages uses this bitmap directly and
     * recycles it when done; the caller must not use the bitmap afterwards.
     */
    public PagePrintTask(Bitmap bitmap, PaperSize paperSize, OnPagesReadyListener listener, Activity activity) {
        this(paperSize, activity);
        this.pagesListener = listener;
        this.bitmap = bitmap;
    }

    /**
     * Requires a non-null activity, of which only the application context and a copy of the intent
     * are kept.
     */
    private PagePrintTask(PaperSize paperSize, @NonNull Activity activity) {
        this.contextRef = new WeakReference<>(activity.getApplicationContext());
        this.intent = new Intent(activity.getIntent());
        this.printJob = paperSize;
        this.bitmap = null;
        this.picture = null;
    }

    @Override
    protected Result<ArrayList<Uri>> doInBackground(Void... voids) {
        return splitPages(voids);
    }

    @Override
    protected void onPostExecute(Result<ArrayList<Uri>> result) {
        onPagesSplit(result);
    }

    protected Result<ArrayList<Uri>> splitPages(Void... params) {
        Bitmap bitmap;
        if (picture != null) {
            try {
                bitmap = renderPicture(picture);
            } catch (IllegalArgumentException | NegativeArraySizeException | OutOfMemoryError e) {
                // A zero-sized or oversized picture makes bitmap creation fail. The failure is
                // returned as a Result and reported like any other error in onPagesSplit.
                Logger.verbose(TAG, "Picture is probably bigger than 4GB", e);
                return new Result<>(e);
            }
        } else {
            bitmap = this.bitmap;
        }

        int sliceWidth;
        int sliceHeight;
        int imageSize;
        // A square image counts as portrait.
        boolean landscape = bitmap.getWidth() > bitmap.getHeight();

        if (landscape) {
            // In landscape the slice is the whole bitmap, so splitBitmap emits exactly one page.
            imageSize = bitmap.getWidth();
            sliceHeight = bitmap.getHeight();
            sliceWidth = bitmap.getWidth();
        } else {
            imageSize = bitmap.getHeight();
            // Portrait needs a context to compute the page height; a collected context fails the
            // task.
            Context context = contextRef.get();
            if (context == null) {
                return new Result<>(new Exception("Invalid context"));
            }

            double portraitHeight = PageLayoutUtils.getLargerScreenDimension(context, printJob);
            // Truncated to int. Example: a 1000x2500 bitmap with a slice height of 1100 gives
            // strips of 1100, 1100 and 300 pixels, and the last one is padded to 1100 with white.
            sliceHeight = (int) portraitHeight;
            sliceWidth = bitmap.getWidth();
        }

        //saving actual zoom scale
        BrowserReferences.getInstance().setZoom(bitmap.getHeight());
        return splitBitmap(imageSize, sliceHeight, sliceWidth, landscape, bitmap);
    }

    private Result<ArrayList<Uri>> splitBitmap(int imageSize, int sliceHeight, int sliceWidth, boolean landscape, Bitmap bitmap) {
        ArrayList<Uri> result = new ArrayList<>();

        int offset = 0;
        int sliceNumber = 0;

        try {
            // Cancellation is checked before each slice. AsyncTask then calls onCancelled instead
            // of onPostExecute, so a partial list is never delivered.
            while (offset < imageSize && !isCancelled()) {
                sliceNumber++;
                boolean needFillColor = false;
                int partWidth = sliceWidth;
                int partHeight = sliceHeight;
                // The last part is clipped to the pixels that remain and marked for padding.
                if (landscape) {
                    if (offset + sliceWidth > bitmap.getWidth()) {
                        partWidth = bitmap.getWidth() - offset;
                        needFillColor = true;
                    }
                } else {
                    if (offset + sliceHeight > bitmap.getHeight()) {
                        partHeight = bitmap.getHeight() - offset;
                        needFillColor = true;
                    }
                }
                Bitmap bmp;
                if (landscape) {
                    bmp = Bitmap.createBitmap(bitmap, offset, 0, partWidth, partHeight);
                    offset += partWidth;
                } else {
                    bmp = Bitmap.createBitmap(bitmap, 0, offset, partWidth, partHeight);
                    offset += partHeight;
                }

                // a shorter last part is drawn onto a full-size white page
                if (needFillColor && sliceNumber > 1) {
                    // Padding happens only for the second or later slice; an image shorter than
                    // one slice stays at its own size as a single page.
                    Bitmap largerBitmap = Bitmap.createBitmap(sliceWidth, sliceHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(largerBitmap);
                    canvas.drawColor(Color.WHITE);
                    // The part is drawn at the origin, so content sits at the top-left and the
                    // rest of the page stays white.
                    canvas.drawBitmap(bmp, new Matrix(), null);
                    bmp.recycle();
                    bmp = largerBitmap;
                }

                if (bmp != null) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, byteArrayOutputStream);
                    bmp.recycle();
                    // Each stored file's URI is added in slice order.
                    Uri image = FileUtils.storeBmpOnCache(byteArrayOutputStream, getFileNamePrefix() + pageCount + JPEG_EXTENSION);
                    result.add(image);
                    pageCount++;
                } else {
                    //bmp is null - that means we have some problem and we should just stop printing
                    Logger.warning(TAG, "Print - bmp null");
                    // A null slice turns the whole result into a failure below, and pages already
                    // stored are discarded.
                    result = null;
                    break;
                }
            }
            // The source bitmap is recycled only after every slice has been copied from it.
            bitmap.recycle();
        } catch (OutOfMemoryError | IOException e) {
            // Covers running out of memory and storage write failures; pages stored before the
            // error are not returned.
            Logger.verbose(TAG, "Out of memory ", e);
            return new Result<>(e);
        }

        return result != null ? new Result<>(result) : new Result<ArrayList<Uri>>(new Exception());
    }

    private Bitmap renderPicture(Picture picture) {
        // The bitmap takes the picture's recorded width and height. ARGB_8888 uses four bytes per
        // pixel, which is why large pages fail here.
        Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        Logger.info(TAG, "Density: " + bitmap.getDensity());
        Canvas canvas = new Canvas(bitmap);
        picture.draw(canvas);
        return bitmap;
    }

    public String getFileNamePrefix() {
        // Falls back to "Page_" when no prefix was set.
        return this.fileNamePrefix != null ? this.fileNamePrefix : DEFAULT_PREFIX;
    }

    protected void onPagesSplit(Result<ArrayList<Uri>> result) {
        // Files are locked before the listener sees them.
        if (Result.isSuccess(result)) {
            ArrayList<Uri> pages = Result.getValue(result);
            startFileDeletion(Result.getValue(result));
            if (pagesListener != null) {
                pagesListener.onPagesReady(pages);
            }
        } else {
            if (tooBigListener != null) {
                tooBigListener.onTooBig();
            }
            // The analytics event is sent on every failure, whether or not a listener was set.
            tooBigService.onTooBig();
        }
    }

    private final OnTooBigListener tooBigService = new OnTooBigListener() {

        @Override
        public void onTooBig() {
            // Sends nothing once the context has been collected.
            Context context = contextRef.get();
            if (context != null) {
                context.startService(AnalyticsIntents.pageIntentForUrl(AnalyticsIntents.PageUrl.URL_WEB_ERROR_TOO_BIG_TO_PRINT));
            }
        }
    };

    private void startFileDeletion(ArrayList<Uri> pages) {
        Context context = contextRef.get();
        if (context != null) {
            // The list is converted to file URIs and attached as an extra to the stored intent
            // before cloning, so the clone carries it.
            ArrayList<Uri> arrayList = PrintUriUtils.toFileUris(pages);

            intent.putParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY", arrayList);
            Intent cleanIntent = (Intent) intent.clone();
            // The clone keeps the extras, drops the data URI, and is redirected to the deletion
            // service by action and explicit class.
            cleanIntent.setData(null);
            cleanIntent.setAction(IntelligentFileDeletion.ACTION_LOCK_FILES);
            cleanIntent.setClass(context, IntelligentFileDeletion.class);

            context.startService(cleanIntent);
        }
    }

    /**
     * Read in onPostExecute, so it must be set before the task finishes.
     */
    public void setTooBigListener(OnTooBigListener listener) {
        this.tooBigListener = listener;
    }

    /**
     * Read during the background work, so it must be set before execute.
     */
    public void setFileNamePrefix(String fileNamePrefix) {
        this.fileNamePrefix = fileNamePrefix;
    }
}
