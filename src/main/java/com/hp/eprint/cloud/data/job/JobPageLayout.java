/*
 * Page layout of a job as an XML-mapped bean. Orientation and media size are kept as their string
 * forms and turned back into Orientation and PaperSize through each enum's fromName lookup on
 * every read.
 */
package com.hp.eprint.cloud.data.job;

import com.hp.eprint.options.Orientation;
import com.hp.eprint.options.PaperSize;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Order( elements = {"OrientationRequested","MediaSizeName"})
@Root( strict = false)
class JobPageLayout {
	@Element( name = "OrientationRequested", required = false)
	private String orientationRequested;

	@Element( name = "MediaSizeName", required = false)
	private String mediaSizeName;

	public Orientation getOrientationRequested() {
		return Orientation.fromName( orientationRequested );
	}

	// A null size is ignored and the stored name stays, so this setter cannot clear it;
	// setOrientationRequested behaves the same way.
	public void setMediaSizeName( PaperSize paperSize ) {
		if ( paperSize != null )
			this.mediaSizeName = paperSize.toString();
	}

	public void setOrientationRequested( Orientation orientation ) {
		if ( orientation != null ) {
			orientationRequested = orientation.toString();
		}
	}

	public PaperSize getMediaSizeName() {
		return PaperSize.fromName( mediaSizeName );
	}
}
