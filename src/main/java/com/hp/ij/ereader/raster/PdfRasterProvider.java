/*
 * Builds a reader document from the intent's data path and optional password, and sizes each page
 * to fit inside the media.
 */
package com.hp.ij.ereader.raster;

import com.hp.eprint.job.PrintJob;

public class PdfRasterProvider extends ReaderRasterProvider {

    @Override
    protected final ReaderDocument2 createDocument(PrintJob job) {
        final String path = job.getRasterIntent().getDataString();
        final String password = job.getRasterIntent().getStringExtra("PASSWORD");
        ReaderDocument2 readerDocument2 = new ReaderDocument2(path, password);
        return readerDocument2;
    }

    @Override
    protected final void computePageSize() {
        // scale the page down to fit the media, keeping its aspect ratio
        final double horizontalScaleFactor = (this.pageWidthInches > this.mediaWidthInches)
                ? this.mediaWidthInches / this.pageWidthInches : 1.0d;
        final double verticalScaleFactor = (this.pageHeightInches > this.mediaHeightInches)
                ? this.mediaHeightInches / this.pageHeightInches : 1.0d;
        final double scaleFactor;
        // Only a page larger than the media shrinks, and taking the smaller factor keeps the
        // aspect ratio. Example: an 8.5 x 14 inch page on 8.5 x 11 media gives factors 1 and about
        // 0.786, so it renders at about 6.68 x 11 inches.
        if (differs(horizontalScaleFactor, 1.0d) || differs(verticalScaleFactor, 1.0d)) {
            scaleFactor = Math.min(horizontalScaleFactor, verticalScaleFactor);
        } else {
            // A page that fits the media in both directions keeps its own size and is never
            // enlarged.
            scaleFactor = 1.0d;
        }
        final double v_pageWidthInches = this.pageWidthInches * scaleFactor;
        final double v_pageHeightInches = this.pageHeightInches * scaleFactor;
        this.pageWidthPixels = toHorizontalPixels(v_pageWidthInches);
        this.pageHeightPixels = toVerticalPixels(v_pageHeightInches);
    }
}
