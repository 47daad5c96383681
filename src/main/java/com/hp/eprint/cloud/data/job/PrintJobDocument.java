/*
 * Describes one document of a cloud print job as three parts: a description (name, format, sink
 * and preview URIs), print options, and a status. The Uri constructor names the document after its
 * file, sets the format from its extension and copies the user's settings. Each setter creates the
 * part it writes to on first use, so they work in any order. After the job is created, PrintJob
 * matches returned documents by name and calls update to adopt their parts.
 */
package com.hp.eprint.cloud.data.job;

import android.graphics.BitmapFactory;
import android.net.Uri;

import com.hp.android.print.cropimage.CropImageUtils;
import com.hp.android.print.job.PrintJobSettings;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.cloud.data.printer.InputBinName;
import com.hp.eprint.cloud.data.printer.PageScalingMode;
import com.hp.eprint.options.ColorMode;
import com.hp.eprint.options.DuplexMode;
import com.hp.eprint.options.MarginType;
import com.hp.eprint.options.Orientation;
import com.hp.eprint.options.PaperSize;
import com.hp.eprint.options.PaperType;
import com.hp.eprint.options.PrintQuality;

import java.io.File;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * The print document of a print job capable of submission to a cloud print service.
 */
@Root(name = "PrintJobDocument", strict = false)
@Order(elements = { "PrintJobDocumentDescription", "PrintJobDocumentProcessingElements", "PrintJobDocumentStatus" })
public class PrintJobDocument extends JobDocumentBase {
	private static final String TAG = PrintJobDocument.class.getName();
	@Element(name = "PrintJobDocumentDescription", required = false)
	private DocumentDescription mDescription;
	@Element(name = "PrintJobDocumentProcessingElements", required = false)
	private JobPrintOptions mProcessingElements;
	@Element(name = "PrintJobDocumentStatus", required = false)
	private JobDocumentStatus mStatus;

	/**
	 * Constructs a print document capable of being part of a print job submission XML portion.
	 */
	public PrintJobDocument() {
		// Nothing to do here (required by @Root)
	}

	/**
	 * Constructs a print document capable of being part of a print job submission XML portion.
	 *
	 * @param uri location of the print document
	 * @param settings values from the user about how the document should print
	 */
	public PrintJobDocument(Uri uri, PrintJobSettings settings, String nameOverride) {
		super(uri);

		Logger.info(TAG, "::PrintJobDocument:Uri=" + uri + " " + nameOverride);

		// The name comes from the file even when nameOverride is given; the override only decides
		// which extension drives orientation in setAttributes.
		setName(getFileName());
		setFormat(getFileExtension());
		setAttributes(settings, nameOverride);
	}

	// 0 also means no options part exists yet, which setAttributes uses to default copies to 1.
	private int getNumberOfCopies() {
		return (mProcessingElements != null ? mProcessingElements.getCopies() : 0);
	}

	// Like the other private option setters, creates the options part on first use and forwards
	// the value unchanged.
	private void setColor(ColorMode color) {
		if (mProcessingElements == null) {
			mProcessingElements = new JobPrintOptions();
		}

		mProcessingElements.setColor(color);
	}

	private void setDuplex(DuplexMode duplex) {
		if (mProcessingElements == null) {
			mProcessingElements = new JobPrintOptions();
		}

		mProcessingElements.setPlex(duplex);
	}

	private void setFormat(String format) {
		if (mDescription == null) {
			mDescription = new DocumentDescription();
		}

		mDescription.setFormat(format);
	}

	private void setInputBin(InputBinName defaultInputBin) {
		if (mProcessingElements == null) {
			mProcessingElements = new JobPrintOptions();
		}

		mProcessingElements.setInputBin(defaultInputBin);
	}

	private void setMarginType(MarginType defaultMarginsType) {
		if (mProcessingElements == null) {
			mProcessingElements = new JobPrintOptions();
		}

		mProcessingElements.setMarginsType(defaultMarginsType);
	}

	private void setMediaSize(PaperSize mediaSize) {
		if (mProcessingElements == null) {
			mProcessingElements = new JobPrintOptions();
		}

		mProcessingElements.setMediaSizeName(mediaSize);
	}

	private void setMediaType(PaperType mediaType) {
		if (mProcessingElements == null) {
			mProcessingElements = new JobPrintOptions();
		}

		mProcessingElements.setMediaType(mediaType);
	}

	private void setName(String name) {
		if (mDescription == null) {
			mDescription = new DocumentDescription();
		}

		mDescription.setName(name);
	}

	private void setPageScaling(PageScalingMode pageScaling) {
		if (mProcessingElements == null) {
			mProcessingElements = new JobPrintOptions();
		}

		mProcessingElements.setPageScaling(pageScaling);
	}

	private void setPrintQuality(PrintQuality printQuality) {
		if (mProcessingElements == null) {
			mProcessingElements = new JobPrintOptions();
		}

		mProcessingElements.setPrintQuality(printQuality);
	}

	@Override
	protected String getDataSinkUrl() {
		// Null when there is no description part or it carries no sink URI.
		return (mDescription != null ? mDescription.getSinkUri() : null);
	}

	@Override
	public String getName() {
		return (mDescription != null ? mDescription.getName() : null);
	}

	// PrintJob.createPreview reads this; a null here makes the preview request fail.
	protected String getPreviewUri() {
		return (mDescription != null ? mDescription.getPreviewUri() : null);
	}

	/**
	 * Returns the URL for this document status
	 *
	 * @return String
	 */
	public String getStatusUrl() {
		// Null until a status part has been parsed or copied in by update.
		return (mStatus != null ? mStatus.getLinkLocation() : null);
	}

	public void setAttributes(PrintJobSettings settings, String nameOverride) {
		String ext;

		// The override's extension wins over the file's, e.g. an override "report.xlsx" yields
		// landscape whatever the file is called.
		if (nameOverride == null) {
			ext = getFileExtension();
		} else {
			ext = FileUtils.extractFileExtension(nameOverride);
		}

		// Spreadsheets are forced to landscape, ignoring the settings; types that are neither
		// spreadsheets nor images get no orientation set here.
		if (FileType.XLS.hasExtension(ext) || FileType.XLSX.hasExtension(ext)) {
			setOrientation(Orientation.LANDSCAPE);
		} else if (FileType.ALL_IMAGES.hasExtension(ext)) {
			// Starts from the user's orientation and replaces it only if the image's pixel bounds
			// can be read.
			Orientation orientation = settings.getOrientation();
			try {
				File f = this.getFile();
				BitmapFactory.Options opts = null;
				if (f != null)
					opts = CropImageUtils.readBitmapBounds(f);
				// Bounds of 3000x2000 give LANDSCAPE and 2000x3000 PORTRAIT; a square image also
				// becomes LANDSCAPE since height must strictly exceed width, and zero or negative
				// sizes keep the settings value.
				if (opts != null) {
					final int width = opts.outWidth;
					final int height = opts.outHeight;
					if (width > 0 && height > 0)
						orientation = (height > width) ? Orientation.PORTRAIT : Orientation.LANDSCAPE;
				}
			} catch (Exception e) {
				// could not determine image orientation - keep the one from the settings
			}
			setOrientation(orientation);
		}

		setMediaSize(settings.getPaperSize());
		setPrintQuality(settings.getPrintQuality());
		setDuplex(settings.getDuplexMode());
		setMediaType(settings.getPaperType());
		setColor(settings.getColorMode());

		// Keeps an existing count (e.g. a repeat call after setNumberOfCopies(3)) and only
		// defaults to 1 when none is set.
		if (getNumberOfCopies() == 0) {
			setNumberOfCopies(1);
		}
	}

	/**
	 * Sets the number of copies for the document.
	 *
	 * @param number_of_copies number of copies to print
	 */
	public void setNumberOfCopies(int number_of_copies) {
		if (mProcessingElements == null) {
			mProcessingElements = new JobPrintOptions();
		}

		// Non-positive counts become 1, e.g. 0 or -2 both store 1.
		number_of_copies = number_of_copies <= 0 ? 1 : number_of_copies;
		mProcessingElements.setCopies(number_of_copies);
	}

	/**
	 * Sets the orientation or rotation to use for the document.
	 *
	 * @param orientationRequested orientation to use
	 */
	public void setOrientation(Orientation orientationRequested) {
		if (mProcessingElements == null) {
			mProcessingElements = new JobPrintOptions();
		}

		mProcessingElements.setOrientationRequested(orientationRequested);
	}

	// Replaces all three parts by reference, so this document then shares them with newDoc and
	// drops any local settings newDoc lacks.
	protected void update(PrintJobDocument newDoc) {
		mDescription = newDoc.mDescription;
		mProcessingElements = newDoc.mProcessingElements;
		mStatus = newDoc.mStatus;
	}
}
