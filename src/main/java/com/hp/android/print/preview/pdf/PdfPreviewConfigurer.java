/*
 * Sets up a PrintPreviewView for one rendered PDF page. configure takes the page bitmap, the paper
 * size and the margin type, and checks which print path the current printer uses. From these it
 * derives a paper dimension pair held as (height, width), the orientation, and the printable crop
 * area, and pushes them into the view. The private helpers each take that pair and return an
 * adjusted copy, and the print path decides which helper runs.
 */
package com.hp.android.print.preview.pdf;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Pair;

import com.hp.android.print.preview.PageLayoutUtils;
import com.hp.android.print.preview.PrintPreviewView;
import com.hp.android.print.printer.manager.CombinedPrinter;
import com.hp.android.print.printer.manager.PrintCategory;
import com.hp.android.print.printer.manager.PrintersManager;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.options.ColorMode;
import com.hp.eprint.options.MarginType;
import com.hp.eprint.options.Orientation;
import com.hp.eprint.options.PaperSize;

class PdfPreviewConfigurer {

	protected PrintPreviewView previewView;
	protected String filePath;

	private static final String logTag = PdfPreviewConfigurer.class.getName();

	PdfPreviewConfigurer(PrintPreviewView previewview, String filePath) {
		this.previewView = previewview;
		this.filePath = filePath;
	}

	/**
	 * Cloud path. Non-fixed paper sizes are first fitted to the page orientation. The pair is then
	 * inset only when the printer bundle names the LaserJet or OfficeJet Pro family; a missing
	 * bundle, a missing family or any other family leaves it as it was.
	 */
	private Pair<Float, Float> adjustForPrinter(Bitmap pdfBitmap, CombinedPrinter selectedPrinter, PaperSize size, Pair<Float, Float> paperPair, Orientation orientation) {

		if (size.isFixedSize() == false) {
			paperPair = PageLayoutUtils.fitPairToOrientation(pdfBitmap.getWidth(), pdfBitmap.getHeight(), paperPair, orientation);
		}

		Bundle extraBundle = selectedPrinter.getBundle();
		Logger.info(logTag, "Printer extra bundle: " + DialogUtils.bundleToString(extraBundle));

		if (extraBundle != null) {
			String printerString = extraBundle.getString("com.hpeprint.intent.extra.PRINTER_FAMILY");
			if (printerString != null && (printerString.equals("com.hpeprint.intent.category.LASERJET") || printerString.equals("com.hpeprint.intent.category.OFFICEJET_PRO"))) {
				paperPair = PageLayoutUtils.insetPair(paperPair);
			}
		}

		return paperPair;
	}

	/**
	 * Local path. The marginType flag is true for margin-less printing, so the pair is inset only
	 * when margins are in use.
	 */
	private Pair<Float, Float> adjustForMargins(Bitmap pdfBitmap, PaperSize size, Pair<Float, Float> paperPair, Orientation orientation, boolean marginType) {

		if (size.isFixedSize() == false) {
			paperPair = PageLayoutUtils.fitPairToOrientation(pdfBitmap.getWidth(), pdfBitmap.getHeight(), paperPair, orientation);
		}

		if (marginType == false) {
			paperPair = PageLayoutUtils.insetPair(paperPair);
		}

		return paperPair;
	}

	/**
	 * Spreadsheet files, XLS or XLSX as judged from filePath, are always landscape; any other file
	 * takes its orientation from the bitmap's width and height.
	 */
	private Orientation orientationFor(Bitmap pdfBitmap) {
		Orientation orientation;

		if (filePath != null
				&& ((FileType.fromMimeType(filePath) == FileType.XLS) ||
				(FileType.fromMimeType(filePath) == FileType.XLSX))) {
			orientation = Orientation.LANDSCAPE;
		} else {
			orientation = PageLayoutUtils.getOrientation(pdfBitmap.getWidth(), pdfBitmap.getHeight());
		}

		return orientation;
	}

	private RectF printableBounds(Bitmap pdfBitmap, PaperSize size, Pair<Float, Float> paperPair, Orientation orientation, boolean marginBool) {
		// The pair stores height first, so second is passed as the width and first as the height.
		return PageLayoutUtils.computeCropArea(pdfBitmap.getWidth(), pdfBitmap.getHeight(), paperPair.second.floatValue(),
				paperPair.first.floatValue(), orientation, size, marginBool);
	}

	protected void configure(Bitmap pdfBitmap, PaperSize size, MarginType marginType) {

		previewView.setPDFBitmap(pdfBitmap);

		CombinedPrinter selectedPrinter = PrintersManager.getInstance().getCurrentPrinter();

		// printerAdjustment is true only for the CLOUD path and isMobile only for the LOCAL path.
		// With no printer, no print path or any other path, both stay false and usingPrinter is
		// false.
		boolean usingPrinter = false, printerAdjustment = false;
		boolean marginBool, isMobile = false;

		if (selectedPrinter != null && selectedPrinter.getPrintPath() != null) {
			printerAdjustment = (selectedPrinter.getPrintPath() == PrintCategory.CLOUD);
			isMobile = (selectedPrinter.getPrintPath() == PrintCategory.LOCAL);
			usingPrinter = printerAdjustment || isMobile;
		}

		if (usingPrinter) {
			// The preview is drawn in grayscale when the printer's color modes do not include
			// COLOR.
			previewView.setGrayscale(selectedPrinter.getCapabilities().getColorModes().contains(ColorMode.COLOR) == false);
		}

		// A missing size falls back to LETTER, so the code below always has dimensions to work
		// with.
		if (size == null) {
			Logger.info(logTag, "Setting default media size");
			size = PaperSize.LETTER;
		}

		Pair<Float, Float> pair = new Pair<Float, Float>(size.getHeight(), size.getWidth());
		Orientation orientation = orientationFor(pdfBitmap);
		// marginBool is true only for MARGIN_LESS, and the margin helper and computeCropArea both
		// receive it.
		marginBool = (marginType == MarginType.MARGIN_LESS ? true : false);

		// At most one of the first two branches runs. With no printer, for example, neither runs,
		// the LETTER pair is only fitted to the orientation, and that fitted pair is later
		// reported as the media size.
		if (isMobile) {
			pair = adjustForMargins(pdfBitmap, size, pair, orientation, marginBool);
		}
		if (printerAdjustment) {
			pair = adjustForPrinter(pdfBitmap, selectedPrinter, size, pair, orientation);
		}
		if (usingPrinter == false) {
			pair = PageLayoutUtils.fitPairToOrientation(pdfBitmap.getWidth(), pdfBitmap.getHeight(), pair, orientation);
		}

		previewView.setLandscape((Orientation.LANDSCAPE == orientation));

		RectF printableBounds = printableBounds(pdfBitmap, size, pair, orientation, marginBool);

		previewView.setPrintableAreaBounds(printableBounds);
		// The pair is (height, width), so the arguments are swapped here to pass width first.
		previewView.setImageSize(pair.second, pair.first);

		if (usingPrinter) {
			// if we are using a printer report it's actual size
			previewView.setMediaSize(size.getWidth(), size.getHeight());
		} else {
			// otherwise report the size that will be used
			previewView.setMediaSize(pair.second, pair.first);
		}
	}

}
