package com.hp.android.print.preview.menu.submenu;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.hp.android.print.utils.Logger;
import com.hp.eprint.local.wprint.PdfDocument;

/**
 * The adapter that loads the page images from PDF.
 */
public class LocalPdfAdapter extends PageImageAdapter {

    private static final String TAG = LocalPdfAdapter.class.getName();
    
    /** The PDF to render. */
    private final PdfDocument document;
    
    /** The size passed to the renderer for each page. */
    private int size;
    
    /**
     * Constructor.
     * @param document the document object.
     * @param size the size passed to the renderer for each page.
     */
    public LocalPdfAdapter(final PdfDocument document, final int size) {
        this.document = document;
        this.size = size;
    }

    @Override
    public int getCount() {
        return document.getPageCount();
    }

    /**
     * Always null; showPage is overridden and never calls this.
     */
    @Override
    protected Bitmap loadPage(int page) {
        // Pages are rendered asynchronously in showPage.
        return null;
    }

    @Override
    public void showPage(final ImageView imageview, int page) {
        try {
            imageview.setImageBitmap(null);
            // The image is cleared first so a previous page is not shown while the new one
            // renders; the callback sets the bitmap when ready.
            document.renderPage(page, size, new PdfDocument.DocumentListener() {
                
                @Override
                public void onDocumentOpened(long pageId, Uri fileUri) {
                }
                
                @Override
                public void onPageRendered(Bitmap page) {
                    imageview.setImageBitmap(page);
                }
            });
        } catch (OutOfMemoryError e) {
            Logger.warning(TAG, "Failed to allocate PDF page!");
        } catch (Exception e) {
            Logger.warning(TAG, "Other exception", e);
        }
    }

}
