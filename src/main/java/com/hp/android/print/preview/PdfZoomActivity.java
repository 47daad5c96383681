/*
 * Shows one PDF page full screen in a zoomable image view. onCreate reads the page index and file
 * Uri from the extras and starts a PageRenderTask on the thread-pool executor; with no extras, it
 * shows the error layout at once. The task renders the page in the background through the shared
 * preview JNI object, reopening the document if it reports no pages. Back on the UI thread, it
 * hides the progress view and shows either the bitmap or the error layout. onDestroy cancels a
 * task that is still pending, and an NFC helper follows onResume and onPause.
 */
package com.hp.android.print.preview;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;

import com.hp.android.print.R;
import com.hp.android.print.nfc.NfcHelper;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.eprint.local.wprint.WPrintConnection;
import com.hp.mobileprint.jni.PDFPreviewJNI;
import com.polites.android.GestureImageView;

/**
 * <pre>
 *
 * This class represents the screen for Fullscreen Image preview for the PDF document.
 * </pre>
 */
public class PdfZoomActivity extends Activity {
    public static final String PAGE_EXTRA_KEY = "100";
    public static final String FILE_URI_EXTRA_KEY = "target_file_uri";

    private static final String TAG = PdfZoomActivity.class.getName();

    private GestureImageView imageView;
    private NfcHelper activityTracker;

    private View loadingView;
    /**
     * Non-null only while a render is outstanding; showBitmap clears it, so onDestroy cancels only
     * unfinished work.
     */
    private PageRenderTask renderTask;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Each orientation change delivered here is reported to analytics.
        AnalyticsIntents.sendOrientationEvent(newConfig);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogUtils.initialize(this);

        activityTracker = new NfcHelper(this);

        setContentView(R.layout.pdf_zoom);
        imageView = (GestureImageView) findViewById(R.id.image_zoom);
        loadingView = findViewById(R.id.preview_loading_progress);

        if (getIntent().getExtras() != null) {

            // getInt returns 0 when the key is missing, so the first page is used by default.
            int targetPagePosition = getIntent().getExtras().getInt(PAGE_EXTRA_KEY);
            // May be null; a closed document then cannot be reopened and the error layout appears.
            Uri fileUri = getIntent().getExtras().getParcelable(FILE_URI_EXTRA_KEY);
            WPrintConnection wPrintConnection = WPrintConnection.getInstance();
            PDFPreviewJNI previewJNI = wPrintConnection.getPreviewJni();
            renderTask = new PageRenderTask(this, previewJNI, targetPagePosition, fileUri);
            // The thread-pool executor lets this render run alongside other AsyncTasks instead of
            // queuing behind them on the serial default executor.
            renderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            loadingView.setVisibility(View.GONE);
            ((RelativeLayout) findViewById(R.id.preview_error)).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        if (renderTask != null) {
            // false lets a render already in progress finish; once cancelled, onPostExecute is not
            // called, so the destroyed activity's views are not touched.
            renderTask.cancel(false);
        }
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        activityTracker.nfcOnPause();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        activityTracker.nfcOnResume();
    }

    /**
     * <pre>
     *
     * Renders the selected PDF page asynchronously,
     * re-opening the document first if it has been closed.
     * </pre>
     *
     */
    private class PageRenderTask extends AsyncTask<Void, Void, Bitmap> {

        private final PDFPreviewJNI pdfPreview;
        private final int pageIndex;
        /**
         * Display size read on the UI thread when the task is built; used to cap the bitmap size.
         */
        private final Point screenSize;
        private final Uri fileUri;

        PageRenderTask(Activity activity, PDFPreviewJNI previewJni, int pageIndex, Uri fileUri) {
            this.pdfPreview = previewJni;
            this.pageIndex = pageIndex;
            this.fileUri = fileUri;
            final Display disp = activity.getWindowManager().getDefaultDisplay();
            screenSize = new Point();
            disp.getSize(screenSize);

        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            return renderPage(voids);
        }

        /**
         * Returns the rendered page, or null when there are no pages or an error or out-of-memory
         * is caught before the bitmap is created.
         */
        protected Bitmap renderPage(Void... params) {

            Bitmap render = null;
            boolean isFileOpened = false;

            // Holds the shared previewer's lock so the page check, render and any close happen as
            // one step for other code locking the same object.
            synchronized (pdfPreview) {
                try {
                    // The file may have been closed; re-open it if so
                    int pagesCount = pdfPreview.getCountPages();
                    // A page count of 0 is taken to mean the document was closed.
                    if (pagesCount == 0) {
                        Logger.error(TAG, "The document is closed, need to re-open it");
                        if (fileUri != null) {
                            long tmpDocPtr = pdfPreview.openFile(fileUri);
                            // Only a 0 result counts as a successful open; the page count is then
                            // read again, and the finally block will close the file.
                            if (tmpDocPtr == 0) {
                                isFileOpened = true;
                                pagesCount = pdfPreview.getCountPages();
                            } else {
                                Logger.warning(TAG, "Cannot re-open the document");
                            }
                        }
                    } else {
                        Logger.info(TAG, "Document is opened, no need to re-open");
                    }

                    if (pagesCount > 0) {
                        pdfPreview.setCurrentPage(pageIndex);
                        int pageHeight = (int) pdfPreview.getPageHeight();
                        int pageWidth = (int) pdfPreview.getPageWidth();

                        // The smaller of the two ratios to 1.5 times the screen is used, so the
                        // page shrinks only when both sides exceed those limits. E.g. on a
                        // 1080x1920 screen the limits are 1620x2880: a 3240x5760 page gives 2 and
                        // 2 and becomes 1620x2880, while a 2430x1440 page gives 1.5 and 0.5, so
                        // min 0.5 means no scaling.
                        final float ratio = Math.min((float) pageWidth / (screenSize.x * 1.5f), (float) pageHeight
                                / (screenSize.y * 1.5f));
                        if (ratio > 1) {
                            // The compound division truncates the float result back to int.
                            pageHeight /= ratio;
                            pageWidth /= ratio;
                        }
                        render = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
                        // Draws the current page into the bitmap at the scaled size.
                        pdfPreview.drawPage(render, pageWidth, pageHeight);

                    } else {
                        Logger.error(TAG, "pagesCount == 0, skip rendering");

                    }

                } catch (final OutOfMemoryError e) {
                    // Running out of memory for the bitmap leaves render null, so the error layout
                    // is shown.
                    Logger.verbose(TAG, "Failed to allocate PDF page!", e);
                } catch (Exception ex) {
                    //any other runtime exception is caught here.
                    Logger.warning(TAG, "Other exception", ex);
                } finally {
                    // Closes only a file this task reopened, so a document that was already open
                    // stays open.
                    if (isFileOpened) {
                        Logger.info(TAG, "Closing the previously opened file");
                        pdfPreview.closeFile();
                    }
                }
            }
            return render;

        }

        /**
         * Runs on the UI thread through onPostExecute.
         */
        protected void showBitmap(Bitmap bitmap) {
            loadingView.setVisibility(View.GONE);
            // Cleared so onDestroy will not cancel a task that has already delivered its result.
            renderTask = null;
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                // The zoom page view is reported only after a bitmap was shown.
                Intent analyticsService = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PREVIEW_ZOOM);
                startService(analyticsService);
            } else {
                ((RelativeLayout) findViewById(R.id.preview_error)).setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBitmap(bitmap);
        }

    }

}
