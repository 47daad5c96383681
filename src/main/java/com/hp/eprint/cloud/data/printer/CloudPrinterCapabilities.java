/*
 * Holds a printer's supported processing elements as read from XML (colors, input bins, margins,
 * print qualities and a link) and flattens them into the app's PrinterCapabilities. Media sizes,
 * media types and duplex support come per input bin, so they are gathered across all bins, with
 * duplicates dropped in first-seen order. getCapabilities combines these lists, adjusting sizes
 * and duplex choices, into a new PrinterCapabilities on every call.
 */
package com.hp.eprint.cloud.data.printer;

import com.hp.android.print.printer.PrinterCapabilities;
import com.hp.eprint.cloud.data.common.Link;
import com.hp.eprint.options.ColorMode;
import com.hp.eprint.options.DuplexMode;
import com.hp.eprint.options.MarginType;
import com.hp.eprint.options.MediaCategory;
import com.hp.eprint.options.PaperSize;
import com.hp.eprint.options.PaperType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root( name = "PrinterSupportedProcessingElements", strict = false)
public class CloudPrinterCapabilities implements Serializable {
	@ElementList( name = "Colors", required = false)
	private List<Color> mColors;

	@ElementList( name = "InputBins", required = false)
	private List<InputBin> mInputBins;

	@Element( name = "Link", required = false)
	private Link mLink;

	@ElementList( name = "Margins", required = false)
	private List<Margin> mMargins;

	@ElementList( name = "PrintQualities", required = false)
	private List<PrintQuality> mPrintQualities;

	public PrinterCapabilities getCapabilities(boolean isLaserJet)
	{
		final PrinterCapabilities capabilities = new PrinterCapabilities();
		capabilities.getColorModes().addAll(getColorModes());

		// getMediaSizes builds a new list, so the removals below do not change the bins' own data.
		final List<PaperSize> mediaSizes = getMediaSizes();
		// When both 3.5x5 variants are present, only SIZE_3_5x5 is kept so that size is not
		// offered twice.
		if (mediaSizes.contains(PaperSize.SIZE_3_5x5) && mediaSizes.contains(PaperSize.SIZE_3_5x5_CLOUD)) {
			mediaSizes.remove(PaperSize.SIZE_3_5x5_CLOUD);
		}

		// Removal goes through the Iterator because removing from the list inside a for-each loop
		// would throw ConcurrentModificationException.
		if (isLaserJet) {
			// LaserJet printers do not list inkjet-only paper sizes
			final Iterator<PaperSize> sizeIterator = mediaSizes.iterator();
			while (sizeIterator.hasNext()) {
				final PaperSize size = sizeIterator.next();
				if (size.isInkjetOnly()) {
					sizeIterator.remove();
				}
			}
		}

		capabilities.getMediaSizes().addAll(mediaSizes);

		// If any bin reports AUTO_DUPLEX or DUPLEX, every DuplexMode value is offered, whichever
		// bin reported it; two bins reporting NONE and DUPLEX give all values.
		final List<PlexPrinterSupport> plexModes = getPlexModes();
		// without any duplex capable input bin only NONE is offered
		if (plexModes.contains(PlexPrinterSupport.AUTO_DUPLEX) || plexModes.contains(PlexPrinterSupport.DUPLEX))
		{
			final DuplexMode[] duplexes = DuplexMode.values();
			capabilities.getSidesDuplexes().addAll(Arrays.asList(duplexes));
		}
		else
			capabilities.getSidesDuplexes().add(DuplexMode.NONE);


		capabilities.getMediaTypes().addAll(getMediaTypes());
		capabilities.getPrintQualities().addAll(getPrintQualities());
		capabilities.getMediaSources().addAll(getMediaSources());

		return capabilities;
	}

	/**
	 * One entry per Color element, in document order, with no duplicate check; empty when the
	 * Colors list was absent.
	 */
	public List<ColorMode> getColorModes() {
		List<ColorMode> colors = new ArrayList<ColorMode>();

		if (mColors != null) {
			for (Color color : mColors) {
				colors.add(color.getValue());
			}
		}

		return colors;
	}

	public List<Color> getColors() {
		return mColors;
	}

	public List<InputBin> getInputBins() {
		return mInputBins;
	}

	public String getLinkLocation() { return mLink != null ? mLink.getHref() : null; }

	public List<MarginType> getMarginTypes() {
		List<MarginType> marginTypes = new ArrayList<MarginType>();

		if ( mMargins != null ) {
			for ( Margin margin : mMargins ) {
				marginTypes.add( margin.getValue() );
			}
		}

		return marginTypes;
	}

	public List<Margin> getMargins() {
		return mMargins;
	}

	/**
	 * Union of sizes over all bins in first-seen order: bins holding A4, Letter and Letter, Legal
	 * give A4, Letter, Legal.
	 */
	public List<PaperSize> getMediaSizes() {
		List<PaperSize> paperSizes = new ArrayList<PaperSize>();

		if (mInputBins != null) {
			for (InputBin inputBin : mInputBins) {
				for (PaperSize mediaSize : inputBin.getMediaSizes()) {
					if (!paperSizes.contains(mediaSize)) {
						paperSizes.add(mediaSize);
					}
				}
			}
		}

		return paperSizes;
	}

	/**
	 * Unlike sizes and types, one source is added per bin with no duplicate check, so two bins of
	 * the same type yield it twice.
	 */
	public List<MediaCategory> getMediaSources() {
		List<MediaCategory> mediaSources = new ArrayList<MediaCategory>();

		if (mInputBins != null) {
			for (InputBin inputBin : mInputBins) {
				mediaSources.add(inputBin.getType());
			}
		}

		return mediaSources;
	}

	public List<PaperType> getMediaTypes() {
		List<PaperType> paperTypes = new ArrayList<PaperType>();

		if (mInputBins != null) {
			for (InputBin inputBin : mInputBins) {
				for (PaperType mediaType : inputBin.getMediaTypes()) {
					if (!paperTypes.contains(mediaType)) {
						paperTypes.add(mediaType);
					}
				}
			}
		}

		return paperTypes;
	}

	/**
	 * Each distinct plex mode across the bins, in first-seen order; empty when there are no bins.
	 */
	public List<PlexPrinterSupport> getPlexModes() {
		List<PlexPrinterSupport> plexModes = new ArrayList<PlexPrinterSupport>();

		if (mInputBins != null) {
			for (InputBin inputBin : mInputBins) {
				PlexPrinterSupport plexMode = inputBin.getPlexMode();

				if (!plexModes.contains(plexMode)) {
					plexModes.add(plexMode);
				}
			}
		}

		return plexModes;
	}

	public List<com.hp.eprint.options.PrintQuality> getPrintQualities() {
		List<com.hp.eprint.options.PrintQuality> printQualities = new ArrayList<com.hp.eprint.options.PrintQuality>();

		if ( mPrintQualities != null ) {
			for ( PrintQuality printQuality : mPrintQualities ) {
				printQualities.add( printQuality.getValue() );
			}
		}

		return printQualities;
	}
}
