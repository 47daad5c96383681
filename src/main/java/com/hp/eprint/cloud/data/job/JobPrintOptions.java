/*
 * Print settings of a job as an XML-mapped bean. Every option except the copy count is held as the
 * string form of a typed value and turned back into that type through its fromName or fromString
 * lookup each time a getter runs. The stored text is therefore exactly what is written to XML, in
 * @Order sequence. Setters take the typed value and store its toString().
 */
package com.hp.eprint.cloud.data.job;

import com.hp.eprint.cloud.data.printer.InputBinName;
import com.hp.eprint.cloud.data.printer.PageScalingMode;
import com.hp.eprint.options.ColorMode;
import com.hp.eprint.options.MarginType;
import com.hp.eprint.options.DuplexMode;
import com.hp.eprint.options.Orientation;
import com.hp.eprint.options.PaperSize;
import com.hp.eprint.options.PaperType;
import com.hp.eprint.options.PrintQuality;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * document print options.
 */
@Order( elements = {"OrientationRequested", "MediaSizeName", "Copies", "PrintQuality", "MediaType", "Plex", "InputBin", "Color",
                "MarginsType", "PageScaling"})
@Root( strict = false)
class JobPrintOptions {
	@Element( name = "OrientationRequested", required = false)
	private String orientationRequested;

	@Element( name = "MediaSizeName", required = false)
	private String mediaSizeName;

	// Primitive int: when the Copies element is absent on read, or setCopies was never called, the
	// value is 0.
	@Element( name = "Copies", required = false)
	private int copies;

	@Element( name = "PrintQuality", required = false)
	private String printQuality;

	@Element( name = "MediaType", required = false)
	private String mediaType;

	@Element( name = "Plex", required = false)
	private String plex;

	@Element( name = "InputBin", required = false)
	private String inputBin;

	@Element( name = "Color", required = false)
	private String color;

	@Element( name = "MarginsType", required = false)
	private String marginsType;

	@Element( name = "PageScaling", required = false)
	private String pageScaling;

	public Orientation getOrientationRequested() {
		return Orientation.fromName( orientationRequested );
	}

	public void setCopies( int copies ) {
		this.copies = copies;
	}

	// A null argument is ignored and the earlier value is kept; every typed setter except
	// setOrientationRequested follows this rule.
	public void setColor( ColorMode colorMode ) {
		if ( colorMode != null ) {
			this.color = colorMode.toString();
		}
	}

	public void setPlex( DuplexMode plexMode ) {
		if ( plexMode != null ) {
			this.plex = plexMode.toString();
		}
	}

	public void setMarginsType( MarginType marginType ) {
		if ( marginType != null ){
			this.marginsType = marginType.toString();
		}
	}

	public void setMediaSizeName( PaperSize paperSize ) {
		if ( paperSize != null )
			mediaSizeName = paperSize.toString();
	}

	public void setMediaType( final PaperType paperType ) {
		if ( paperType != null ) {
			this.mediaType = paperType.toString();
		}
	}

	// Unlike the other setters, a null orientation clears the stored value, so Simple XML leaves
	// the element out on write and getOrientationRequested then looks up a null name.
	public void setOrientationRequested( Orientation orientation ) {
		this.orientationRequested = orientation != null ? orientation.toString() : null;
	}

	public void setPrintQuality( PrintQuality quality ) {
		if ( quality != null ) {
			printQuality = quality.toString();
		}
	}

	public void setInputBin( InputBinName inputBinName ) {
		if ( inputBinName != null ) {
			this.inputBin = inputBinName.toString();
		}
	}

	public void setPageScaling( PageScalingMode scaling ) {
		if ( scaling != null ) {
			this.pageScaling = scaling.toString();
		}
	}

	public PaperSize getMediaSizeName() {
		return PaperSize.fromName( mediaSizeName );
	}

	public int getCopies() {
		return copies;
	}

	public PrintQuality getPrintQuality() {
		return PrintQuality.fromName( printQuality );
	}

	// Media type, input bin and page scaling use fromString for the reverse lookup, while the
	// other string options use fromName.
	public PaperType getMediaType() {
		return PaperType.fromString( mediaType );
	}

	public DuplexMode getPlex()
	{
		return DuplexMode.fromName(plex);
	}

	public InputBinName getInputBin() {
		return InputBinName.fromString( inputBin );
	}

	public ColorMode getColor()
	{
		return ColorMode.fromName(color);
	}

	public MarginType getMarginsType() {
		return MarginType.fromName( marginsType );
	}

	public PageScalingMode getPageScaling() {
		return PageScalingMode.fromString( pageScaling );
	}
}
