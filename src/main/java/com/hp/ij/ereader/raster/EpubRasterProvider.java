/*
 * Builds an EPUB reader document from the job's raster intent, taking the path, password, theme
 * and font size from it. A serif theme is used when none is given, and the font size defaults to
 * 12.0.
 */
package com.hp.ij.ereader.raster;

import android.text.TextUtils;

import com.hp.eprint.job.PrintJob;

public class EpubRasterProvider extends ReaderRasterProvider {
    private static final String defaultTheme = com.hp.ij.ereader.utils.ThemeUtils.buildTheme("serif", "");

    @Override
    protected final ReaderDocument2 createDocument(PrintJob job) {
        final String path = job.getRasterIntent().getDataString();
        final String theme = job.getRasterIntent().getStringExtra("THEME");
        final String password = job.getRasterIntent().getStringExtra("PASSWORD");
        final double fontSize = job.getRasterIntent().getDoubleExtra("FONT_SIZE", 12.0d);
        ReaderDocument2 readerDocument2 = new ReaderDocument2(path, password, TextUtils.isEmpty(theme) ? defaultTheme : theme,
                fontSize);
        return readerDocument2;
    }

    @Override
    protected final void computePageSize() {
        // Page size comes from the media size alone. PdfRasterProvider, by contrast, scales the
        // document's own page.
        this.pageWidthPixels = toHorizontalPixels(this.mediaWidthInches);
        this.pageHeightPixels = toVerticalPixels(this.mediaHeightInches);
    }
}
