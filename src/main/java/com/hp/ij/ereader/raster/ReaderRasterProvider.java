/*
 * Streams a reader document to the printer one raster row at a time, rendering each page into an
 * RGB_565 bitmap. beginJob reads media, duplex and page range from the job, gets the document from
 * the subclass's createDocument, and renders the first page through getStatus. Each provideRaster
 * call then returns, in turn: the blank top-margin rows, the current page's bitmap rows,
 * END_OF_PAGE after rendering the next page, and finally END_OF_JOB. Subclasses fill
 * pageWidthPixels and pageHeightPixels in computePageSize, and onUnbound frees the bitmap and
 * closes the document.
 */
package com.hp.ij.ereader.raster;

import android.graphics.Bitmap;
import android.util.Log;

import com.hp.android.print.DebugLog;
import com.hp.android.print.RasterProviderService;
import com.hp.android.print.RasterStatus;
import com.hp.eprint.job.ColorMode;
import com.hp.eprint.job.DuplexMode;
import com.hp.eprint.job.PageRange;
import com.hp.eprint.job.PrintJob;

import java.util.Arrays;

public abstract class ReaderRasterProvider extends RasterProviderService {
    private static final String logTag = ReaderRasterProvider.class.getSimpleName();
    private static final boolean debugEnabled = DebugLog.isLoggable(logTag, 3);
    private static final boolean verboseEnabled = DebugLog.isLoggable(logTag, 2);
    protected double mediaWidthInches;
    protected double mediaHeightInches;
    private boolean landscape;
    private ColorMode colorMode;
    private PageRange pageRange;
    private ReaderDocument2 document;
    private int printableWidthPixels;
    private int printableHeightPixels;
    protected double pageWidthInches;
    protected double pageHeightInches;
    protected int pageWidthPixels;
    protected int pageHeightPixels;
    private Bitmap bitmap;
    /**
     * Half the gap between printable height and page height. A positive value becomes blank rows
     * above the page; a negative value becomes rows cropped from the top and bottom of the bitmap.
     */
    private int rowOffset;
    /**
     * Blank rows still to emit before the current page's bitmap rows; each renderPage resets it to
     * rowOffset.
     */
    private int pendingBlankRows;
    /**
     * Row cursor into the bitmap. It moves by bitmapRowIncrement until it equals lastBitmapRow.
     */
    private int currentBitmapRow;
    private int lastBitmapRow;
    private int bitmapRowIncrement;
    private int bitmapRowOffset;
    /**
     * Horizontal centring offset passed to RowConverter.convertRow. It is negative when the page
     * is wider than the printable area.
     */
    private int columnOffset;
    private int[] rowBuffer;
    /**
     * Set by nextRaster. When true, every second rendered page is read bottom-up with reversed
     * rows, which turns it 180 degrees.
     */
    private boolean rotateBackPages;
    private int pagesRendered;
    private int horizontalDpi;
    private int verticalDpi;

    protected abstract ReaderDocument2 createDocument(PrintJob job);

    protected abstract void computePageSize();

    /**
     * Returns true only when both values are numbers and differ by more than 0.01. So 8.50 and
     * 8.505 count as equal, and a NaN on either side never counts as a difference.
     */
    protected static boolean differs(double a, double b) {
        return !Double.isNaN(a) && !Double.isNaN(b) && Math.abs(a - b) > 0.01;
    }

    /**
     * Moves through the page range, restarting it and the page counter when first is true. It then
     * renders that page and sets up the row cursor for provideRaster. Failures come back as
     * statuses instead of being thrown.
     */
    private RasterStatus renderPage(boolean first) {
        int pageNumber;
        if (first) {
            this.pagesRendered = 0;
            pageNumber = this.pageRange.moveToFirst();
        } else {
            pageNumber = this.pageRange.moveToNext();
        }

        // Page numbers are 1-based here, while setPage takes a 0-based index.
        if (pageNumber > this.document.getPageCount()) {
            Log.e(logTag, "Page out of range: " + pageNumber);
            return RasterStatus.FAILURE_CONTENT_DECODE;
        }

        this.document.setPage(pageNumber - 1);
        try {
            final double w = this.document.getPageWidth();
            final double h = this.document.getPageHeight();
            // The bitmap and offsets are rebuilt only when the page size changes. beginJob zeroes
            // the stored size, so the first page always takes this branch.
            final boolean differs = differs(this.pageWidthInches, w) || differs(this.pageHeightInches, h);
            if (differs) {
                if (debugEnabled) {
                    String msg = "New page size: width = " + w + ", height = " + h;
                }
                recycleBitmap();
                // For a landscape page, width and height are swapped so computePageSize works in
                // portrait terms. The bitmap keeps the page's wide shape and is later read column
                // by column.
                this.landscape = w > h;
                if (this.landscape) {
                    this.pageWidthInches = h;
                    this.pageHeightInches = w;
                    computePageSize();
                    this.bitmap = Bitmap.createBitmap(this.pageHeightPixels, this.pageWidthPixels, Bitmap.Config.RGB_565);
                    this.document.setRenderSize(this.pageHeightPixels, this.pageWidthPixels);
                } else {
                    this.pageWidthInches = w;
                    this.pageHeightInches = h;
                    computePageSize();
                    this.bitmap = Bitmap.createBitmap(this.pageWidthPixels, this.pageHeightPixels, Bitmap.Config.RGB_565);
                    this.document.setRenderSize(this.pageWidthPixels, this.pageHeightPixels);
                }
                // Example: 1500 printable rows and a 1400-row page give 50 blank rows above the
                // page. A 1650-row page gives -75, so 75 rows are skipped at the top and at the
                // bottom.
                this.rowOffset = (this.printableHeightPixels - this.pageHeightPixels) / 2;
                this.bitmapRowOffset = (this.rowOffset < 0) ? -this.rowOffset : 0;
                this.columnOffset = (this.printableWidthPixels - this.pageWidthPixels) / 2;
                this.rowBuffer = new int[this.pageWidthPixels];
            }
            this.document.render(this.bitmap);
            this.pagesRendered++;
            if (debugEnabled) {
                String msg = "New page: " + this.pagesRendered;
            }
            this.pendingBlankRows = this.rowOffset;
            // With rotateBackPages set, pages 2, 4 and so on start at the bottom and step upward.
            if (this.rotateBackPages && this.pagesRendered % 2 == 0) {
                this.currentBitmapRow = this.pageHeightPixels - this.bitmapRowOffset - 1;
                this.lastBitmapRow = this.bitmapRowOffset;
                this.bitmapRowIncrement = -1;
            } else {
                this.currentBitmapRow = this.bitmapRowOffset;
                this.lastBitmapRow = this.pageHeightPixels - this.bitmapRowOffset - 1;
                this.bitmapRowIncrement = 1;
            }
            if (verboseEnabled) {
                String msg = "  pageWidthInches = " + this.pageWidthInches;
                msg = "  pageHeightInches = " + this.pageHeightInches;
                msg = "  rowOffset = " + this.rowOffset;
                msg = "  bitmapRowOffset = " + this.bitmapRowOffset;
                msg = "  bitmapRowIncrement = " + this.bitmapRowIncrement;
                msg = "  currentBitmapRow = " + this.currentBitmapRow;
                msg = "  lastBitmapRow = " + this.lastBitmapRow;
            }
            return RasterStatus.SUCCESS;
        } catch (Exception e) {
            Log.e(logTag, "Unexpected exeption", e);
            return RasterStatus.FAILURE_CONTENT_DECODE;
        } catch (OutOfMemoryError oOM_error) {
            Log.e(logTag, "Allocation of bitmap and RGBA buffer failed.", oOM_error);
            return RasterStatus.FAILURE_MEMORY;
        }
    }

    /**
     * Frees the bitmap's pixel memory before a new bitmap is allocated. The null check and
     * isRecycled check make repeated calls harmless.
     */
    private void recycleBitmap() {
        if ((this.bitmap != null) && (!this.bitmap.isRecycled())) {
            this.bitmap.recycle();
            this.bitmap = null;
            System.gc();
        }
    }

    /**
     * Truncates toward zero: 8.5 inches at 150 dpi gives 1275 pixels.
     */
    protected final int toHorizontalPixels(double inches) {
        return (int) (this.horizontalDpi * inches);
    }

    protected final int toVerticalPixels(double inches) {
        return (int) (this.verticalDpi * inches);
    }

    /**
     * Renders from the first page of the range again and resets the rendered-page count.
     */
    @Override
    public final RasterStatus getStatus() {
        return renderPage(true);
    }

    @Override
    public final ColorMode getColorMode() {
        return this.colorMode;
    }

    @Override
    public final int getRasterWidth() {
        return this.printableWidthPixels;
    }

    @Override
    public final int getRasterRowBytes() {
        return getRasterWidth() * 3;//three bytes per pixel
    }

    @Override
    public final RasterStatus beginJob(PrintJob job, float printableWidthMils, float printableHeightMils, int arg3,
			int arg4) {
        // Resolution is fixed at 150 dpi in both directions. Zeroing the page size forces the
        // first renderPage to allocate the bitmap.
        this.horizontalDpi = 150;
        this.verticalDpi = 150;
        this.pageWidthInches = 0.0d;
        this.pageHeightInches = 0.0d;

        this.mediaWidthInches = job.getMediaWidth();
        this.mediaHeightInches = job.getMediaHeight();
        boolean isBT = job.getPrinter().isBluetooth();
        // For duplex jobs on non-Bluetooth printers, 0.75 is subtracted from both the media height
        // and the printable height before pixel sizes are derived.
        if (!isBT && (job.getDuplexMode() != DuplexMode.NONE)) {
            this.mediaHeightInches -= 0.75d;
            printableHeightMils -= 0.75f;
        }
        this.printableWidthPixels = toHorizontalPixels(printableWidthMils);
        this.printableHeightPixels = toVerticalPixels(printableHeightMils);
        if (verboseEnabled) {
            String msg = "Media width/height: " + this.mediaWidthInches + "/" + this.mediaHeightInches;
        }
        if (verboseEnabled) {
            String msg = "Printable width/height: " + this.printableWidthPixels + "/" + this.printableHeightPixels;
        }

        this.landscape = false;
        this.colorMode = job.getColorMode();
        this.document = createDocument(job);
        this.rotateBackPages = false;
        PageRange pageRange = job.getPageRange();
        // When the job gives no range, every page of the document is printed.
        if (pageRange == null) {
            pageRange = new PageRange(this.document.getPageCount());
        }
        this.pageRange = pageRange;
        return getStatus();
    }

	@Override
	public final RasterStatus nextRaster(boolean rotateBack) {
        if (debugEnabled) {
            String msg = "Rotating back pages: " + rotateBack;
        }
        // Only records the flag; it takes effect at the next renderPage, where the row direction
        // is chosen.
        this.rotateBackPages = rotateBack;
        return RasterStatus.SUCCESS;
    }

	@Override
	public final RasterStatus provideRaster(byte[] buffer) {
        RasterStatus status;
        // The buffer must hold a full row of three-byte pixels, so a 1275-pixel raster needs at
        // least 3825 bytes.
        if (buffer.length < getRasterRowBytes()) {
            Log.e(logTag, "Raster array length cannot be smaller than raster width: " + buffer.length);
            status = RasterStatus.FAILURE_INVALID_ARGS;
        } else if (this.pendingBlankRows > 0) {
            Arrays.fill(buffer, (byte) -1);//fill with "white" pixels
            this.pendingBlankRows--;
            status = RasterStatus.SUCCESS;
        } else if (this.currentBitmapRow != this.lastBitmapRow) {
            final int width = this.bitmap.getWidth();
            final int height = this.bitmap.getHeight();
            if (this.landscape) {
                // a landscape page is stored rotated, so a raster row is a bitmap column
                this.bitmap.getPixels(this.rowBuffer, 0, 1, width - 1 - this.currentBitmapRow, 0, 1, height);
            } else {
                this.bitmap.getPixels(this.rowBuffer, 0, width, 0, this.currentBitmapRow, width, 1);
            }
            // Reversing each row on upside-down pages completes the 180-degree turn begun by the
            // bottom-up row order.
            RowConverter.convertRow(this.rowBuffer, buffer, this.columnOffset, this.bitmapRowIncrement < 0);
            this.currentBitmapRow += this.bitmapRowIncrement;
            status = RasterStatus.SUCCESS;
        } else if (this.pageRange.hasNext()) {
            status = renderPage(false);
            if (status == RasterStatus.SUCCESS) {
                status = RasterStatus.END_OF_PAGE;
            }
        } else {
            status = RasterStatus.END_OF_JOB;
        }
        return status;
    }

    @Override
    public final void onUnbound() {
        recycleBitmap();
        if (this.document != null) {
            this.document.close();
        }
    }
}
