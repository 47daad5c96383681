/*
 * Wraps the shared native PDF previewer for one document. Every native call runs on one static
 * worker thread shared by all instances, so opens, closes and renders execute in the order they
 * were requested, and each call also locks the previewer object. Results reach the listener
 * through a main-looper Handler. The volatile open and pageCount flags are written on the worker
 * after an open and cleared at once by close, so callers on any thread read the latest state.
 */
package com.hp.eprint.local.wprint;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.hp.android.print.utils.Logger;
import com.hp.mobileprint.jni.PDFPreviewJNI;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One PDF document opened in the wPrint PDF previewer. Opening and rendering run on a background
 * thread, one request at a time; listeners are called on the main thread. Page numbers are
 * 1-based.
 */
public class PdfDocument {

    private static final String TAG = PdfDocument.class.getName();

    /**
     * Receives the outcome of opening a document (error code 0 on success) and the pages rendered.
     */
    public interface DocumentListener {
        void onDocumentOpened(long errorCode, Uri documentUri);

        void onPageRendered(Bitmap bitmap);
    }

    /**
     * Static, so requests from all PdfDocument instances queue on a single thread.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Uri documentUri;
    private volatile boolean open;
    private volatile int pageCount;

    private PDFPreviewJNI previewer() {
        return WPrintConnection.getInstance().getPreviewJni();
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isSameDocument(Uri uri) {
        return uri != null && uri.equals(documentUri);
    }

    public int getPageCount() {
        return pageCount;
    }

    /**
     * Opens the document and reports the result to the listener. The previewer holds one
     * document, so opening another one closes this one.
     */
    public void open(final Uri uri, final DocumentListener listener) {
        // Set before the work is queued, so isSameDocument already matches while the open is still
        // pending.
        documentUri = uri;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                long errorCode;
                try {
                    PDFPreviewJNI jni = previewer();
                    synchronized (jni) {
                        long result = jni.openFile(uri);
                        int pages = jni.getCountPages();
                        // Success is judged by page count rather than by what openFile returns:
                        // openFile returning 0 with 0 pages reports -1, and any document with
                        // pages reports 0.
                        errorCode = pages > 0 ? 0 : (result != 0 ? result : -1);
                        pageCount = pages > 0 ? pages : 0;
                        open = pages > 0;
                    }
                } catch (LinkageError e) {
                    Logger.error(TAG, "The PDF previewer is not available: " + e);
                    errorCode = -1;
                }
                Logger.info(TAG, "Opened " + uri + ": " + errorCode + ", " + pageCount + " pages");
                final long code = errorCode;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDocumentOpened(code, uri);
                    }
                });
            }
        });
    }

    public void close() {
        // Cleared on the caller's thread, so renders already queued but not yet run find open
        // false and hand back null.
        open = false;
        pageCount = 0;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                PDFPreviewJNI jni = previewer();
                synchronized (jni) {
                    jni.closeFile();
                }
            }
        });
    }

    /**
     * Renders a page at the given height, keeping the page's aspect ratio, and hands the bitmap to
     * the listener; a page that cannot be rendered gives null.
     */
    public void renderPage(final int page, final int height, final DocumentListener listener) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                PDFPreviewJNI jni = previewer();
                try {
                    synchronized (jni) {
                        if (open && page >= 1 && page <= jni.getCountPages() && height > 0) {
                            // The previewer counts pages from 0.
                            jni.setCurrentPage(page - 1);
                            float pageWidth = jni.getPageWidth();
                            float pageHeight = jni.getPageHeight();
                            // Width follows the page's aspect ratio: a 612 by 792 page at height
                            // 1000 gives round(772.7) = 773, and a page reporting zero height is
                            // drawn square.
                            int width = pageHeight > 0 ? Math.max(1, Math.round(height * pageWidth / pageHeight)) : height;
                            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            // A white background, so areas the page leaves unpainted show as
                            // white.
                            bitmap.eraseColor(Color.WHITE);
                            jni.drawPage(bitmap, width, height);
                        }
                    }
                } catch (OutOfMemoryError e) {
                    Logger.warning(TAG, "Not enough memory to render page " + page);
                    bitmap = null;
                }
                final Bitmap result = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPageRendered(result);
                    }
                });
            }
        });
    }
}
