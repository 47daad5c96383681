/*
 * Renders the full content of a WebViewEprint into page-sized JPEG files and reports their URIs,
 * or an error, through a LiveData result. startRender records the view, fragment and activity in
 * BrowserReferences, disables JavaScript and calls scheduleRender, which retries zooming out on
 * the handler and then posts renderPages. renderPages draws each page slice into one of at most
 * MAX_DRAWINGS reusable bitmaps and hands each to savePage, which compresses it on AsyncTask's
 * thread pool and returns the bitmap to the pool. The last save to finish posts success or error
 * to the handler; cancel sets the run's AtomicCondition, removes work posted with TOKEN and clears
 * the result.
 */
package com.hp.android.print.webbrowser;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.hp.android.print.pendingactions.PendingAction;
import com.hp.android.print.pendingactions.PendingActionsManager;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.Result;
import com.hp.eprint.options.PaperSize;
import com.hp.eprint.utils.AtomicCondition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class WebPageRenderer {
    private static final String TAG = WebPageRenderer.class.getSimpleName();
    private static final String TOKEN = "BODY_RENDER_OPERATIONS";
    /**
     * Both the window for retrying the zoom-out and the delay before rendering starts.
     */
    private static final int ZOOM_WINDOW_MS = 1000;

    private static final int MAX_DRAWINGS = 3;
    private static final int JPEG_QUALITY = 100;

    /**
     * Blocks overlapping runs in startRender; reset by cancel and by the posted success or error.
     */
    private boolean rendering;
    /**
     * One condition per run; savePage captures it so tasks of a canceled run still see it set
     * after startRender creates a new one.
     */
    private AtomicCondition saveTask;
    private final MutableLiveData<Result<ArrayList<Uri>>> result = new MutableLiveData<>();
    private final Handler handler = new Handler();

    @Nullable
    private static DrawingBuffer createDrawing(int width, int height) {
        DrawingBuffer drawing = null;
        try {
            drawing = new DrawingBuffer(width, height);
        } catch (OutOfMemoryError e) {
            Logger.error(TAG, "Can't create new drawing, no memory");
            System.gc();
        }

        return drawing;
    }

    private ArrayList<Uri> createPageUris(int pagesCount) {
        ArrayList<Uri> uris = new ArrayList<>(pagesCount);

        String storageDir = FileUtils.getAvailableStorageCacheDir();
        // A random prefix keeps each run's files apart; with prefix P, page 1 is "P_Page_1.jpg",
        // and Locale.ROOT keeps the digits ASCII.
        String pageFormat = UUID.randomUUID().toString() + "_Page_%d.jpg";
        for (int i = 1; i <= pagesCount; i++) {

            String fileName = String.format(Locale.ROOT, pageFormat, i);
            File file = new File(storageDir, fileName);
            uris.add(Uri.fromFile(file));
        }

        return uris;
    }

    private void renderPages(@NonNull final WebViewEprint eprint, @NonNull PaperSize paperSize,
                             @Nullable final String url) {
        if(url != null)
            PendingActionsManager
                    .getCurrent()
                    .addAction(new PendingAction(PendingAction.ActionType.OPEN_WEB_URL, url));

        eprint.measureContent();

        int widthPixels = eprint.getMeasuredWidth();
        int webViewHeight = eprint.getMeasuredHeight();

        // Content wider than tall becomes one page of its own height. Otherwise the paper's aspect
        // ratio is applied to the width, height over width in portrait and width over height in
        // landscape: width 1000 with paper 210 by 297 in portrait gives 1000 * 297 / 210 = 1414.
        int pageHeight;
        if(widthPixels > webViewHeight) {
            pageHeight = webViewHeight;
        }
        else if(DialogUtils.isPortrait()) {
            pageHeight= (int)((widthPixels * paperSize.getHeight())/paperSize
                    .getWidth());
        }
        else {
            pageHeight= (int)((widthPixels * paperSize.getWidth())/paperSize
                    .getHeight());
        }

        BrowserReferences.getInstance().setZoom(webViewHeight);
        // Ceiling division: content 3000 tall with pages of 1414 gives 2 pages covering 2828, so a
        // third page is added for the rest.
        int pagesSize = webViewHeight / pageHeight;
        if (pagesSize * pageHeight < webViewHeight)
            pagesSize++;

        int drawingsSize = 0;
        BlockingQueue<DrawingBuffer> drawingBuffer = new LinkedBlockingQueue<>();

        final ArrayList<Uri> uris = createPageUris(pagesSize);
        final AtomicInteger remaining = new AtomicInteger(pagesSize);
        // Shared with the save tasks, which record a failure here.
        final AtomicReference<Exception> error = new AtomicReference<>(null);
        Logger.error(TAG, "Starting bitmap rendering");
        // i counts pages and advances in the call to savePage, while position moves down one page
        // height per pass.
        for(int i = 0, position = 0; i != pagesSize; position += pageHeight) {
            try {
                // A bitmap returned by a finished save is reused before any new one is allocated.
                DrawingBuffer drawing = drawingBuffer.poll();
                if (drawing == null) {
                    if (drawingsSize < MAX_DRAWINGS) {
                        drawing = createDrawing(widthPixels, pageHeight);
                        if (drawing == null) {
                            // Failing on the first allocation aborts the run; a later failure caps
                            // drawingsSize at MAX_DRAWINGS so the loop waits on the pool instead
                            // of allocating again.
                            if (drawingsSize == 0) {
                                Logger.warning(TAG, "Can't create bitmap to draw content");
                                throw new IllegalStateException("Can't create bitmap to draw content");
                            }

                            Logger.error(TAG, "Can't create new drawing, use existing in pool");
                            drawingsSize = MAX_DRAWINGS;
                        }
                        else
                            drawingsSize++;
                    }

                    if (drawing == null) {
                        Logger.info(TAG, "Waiting for the available drawing");
                        // Blocks until a save task returns a bitmap, so at most MAX_DRAWINGS pages
                        // are held in memory at once.
                        drawing = drawingBuffer.take();
                        drawing.clear();
                    }
                }
                else {
                    Logger.info(TAG, "Got available drawing from pool");
                    drawing.clear();
                }

                // Split the webpage into chunks
                drawing.canvas.save();
                // Shifting the canvas up by position draws the content from that offset, clipped
                // to one page by the bitmap's height; page 3 with page height 1414 starts at 2828.
                drawing.canvas.translate(0, -position);
                eprint.draw(drawing.canvas);
                drawing.canvas.restore();

                final DrawingBuffer finalDrawing = drawing;
                savePage(finalDrawing, drawingBuffer, i++, remaining, uris, error);
            }
            catch (Exception e) {
                // Only the i pages already handed to savePage are left to count down; with the
                // condition set by cancel, their tasks delete the files instead of reporting.
                remaining.set(i);
                cancel();
                result.setValue(new Result<ArrayList<Uri>>(e));
                break;
            }
        }
    }

    private void scheduleRender(@NonNull final WebViewEprint eprint, @NonNull final PaperSize paperSize,
                                @Nullable final String url, final long zoomStartTime) {
        // Keep retrying the zoom-out until it succeeds or ZOOM_WINDOW_MS has passed
        if (!eprint.zoomOut() && (System.currentTimeMillis() - zoomStartTime) < ZOOM_WINDOW_MS) {
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    scheduleRender(eprint, paperSize, url, zoomStartTime);
                }
            }, TOKEN, SystemClock.uptimeMillis() + 200);
        } else {

            // Rendering starts ZOOM_WINDOW_MS after the zoom loop ends, whether or not zooming out
            // succeeded, and TOKEN lets cancel remove it before then.
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    renderPages(eprint, paperSize, url);
                }
            }, TOKEN, SystemClock.uptimeMillis() + ZOOM_WINDOW_MS);
        }
    }

    private void savePage(final DrawingBuffer buffer, final BlockingQueue<DrawingBuffer> pool, final int index,
                          final AtomicInteger remaining, final ArrayList<Uri> uris,
                          final AtomicReference<Exception> error) {
        // Captured now, since cancel sets saveTask to null and a later startRender replaces it.
        final AtomicCondition condition = saveTask;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Uri uri = uris.get(index);
                Logger.info(TAG, "Saving bitmap to" + uri);
                try {
                    // Writing is skipped when the run was canceled or a save has failed, but the
                    // finally block still returns the buffer and counts down.
                    if (!AtomicCondition.check(condition) && error.get() == null) {
                        File file = new File(uri.getPath());
                        OutputStream os = new FileOutputStream(file);
                        buffer.bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os);
                        os.flush();
                        os.close();
                    }
                } catch (Exception e) {
                    error.set(e);
                    Logger.warning(TAG, "Error saving bitmap to" + uri);
                } finally {
                    Logger.info(TAG, "Done saving bitmap to" + uri);
                    // Returning the buffer unblocks renderPages if it is waiting in take.
                    pool.add(buffer);
                    // Only the task that brings remaining to zero reports, so one result is posted
                    // per run; on error all page files are deleted, including ones saved without
                    // fault.
                    if (remaining.decrementAndGet() == 0) {
                        if (!AtomicCondition.check(condition)) {
                            Exception ex = error.get();
                            if (ex != null) {
                                Logger.error(TAG, "Images saved with error", ex);
                                deleteAll(uris);
                                notifyError(condition, ex);
                            } else {
                                Logger.error(TAG, "Images save completed");
                                notifySuccess(condition, uris);
                            }
                        }
                        else
                            deleteAll(uris);
                    }
                }
            }
        });
    }

    private void notifyError(final AtomicCondition condition, final Exception error) {
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                // Checked again on the handler's thread because cancel may run between posting and
                // this callback.
                if (!AtomicCondition.check(condition)) {
                    rendering = false;
                    result.setValue(new Result<ArrayList<Uri>>(error));
                }
            }
        }, TOKEN, SystemClock.uptimeMillis());
    }

    private void notifySuccess(final AtomicCondition condition, final ArrayList<Uri> uris) {
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                if (!AtomicCondition.check(condition)) {
                    rendering = false;
                    result.setValue(new Result<>(uris));
                }
            }
        }, TOKEN, SystemClock.uptimeMillis());
    }

    private static void deleteFile(File file) {
        try {
            if (file.exists()) {
                file.delete();
            }
        }
        catch (Exception e) {
        }
    }

    private static void deleteAll(Iterable<Uri> uris) {
        for(Uri uri : uris) {
            File file = new File(uri.getPath());
            deleteFile(file);
        }
    }

    public LiveData<Result<ArrayList<Uri>>> getResult() {
        return result;
    }

    public void startRender(@NonNull Fragment fragment, @NonNull WebViewEprint eprint,
                            @NonNull PaperSize paperSize, @Nullable String url) {

        // Calls made while a run is active are ignored.
        if(!rendering) {
            rendering = true;
            saveTask = new AtomicCondition();

            eprint.stopLoading();
            eprint.getSettings().setJavaScriptEnabled(false);
            BrowserReferences.getInstance().setWebView(eprint);
            BrowserReferences.getInstance().setFragment(fragment);
            BrowserReferences.getInstance().setActivity(fragment.getActivity());
            Logger.info(TAG, "Zooming out of web");

            // Keep checking the zoom status for ZOOM_WINDOW_MS ms
            scheduleRender(eprint, paperSize, url, System.currentTimeMillis());
        }
    }

    void clearResult() {
        if (result.getValue() != null) {
            // Set to null only when a value is present, so observers are not notified for no
            // change.
            result.setValue((Result<ArrayList<Uri>>)null);
        }
    }

    public void cancel() {
        if (saveTask != null) {
            // Setting the condition makes pending and running save tasks skip their writes, delete
            // the files and post no result.
            saveTask.set();
            saveTask = null;
        }

        // Removes pending zoom retries, the scheduled render and undelivered success or error
        // callbacks, all posted with TOKEN.
        handler.removeCallbacksAndMessages(TOKEN);
        rendering = false;

        if (result.getValue() != null) {
            result.setValue((Result<ArrayList<Uri>>)null);
        }
    }

    boolean isRendering() {
        return rendering;
    }

    private static class DrawingBuffer {
        final Bitmap bitmap;
        final Canvas canvas;

        DrawingBuffer(int w, int h) {
            // ARGB_8888 uses four bytes per pixel, so a 1000 by 1414 page takes about 5.66 million
            // bytes.
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }

        void clear() {
            // Erasing to 0 makes every pixel transparent, so a reused bitmap carries nothing from
            // the previous page.
            bitmap.eraseColor(0);
        }
    }
}
