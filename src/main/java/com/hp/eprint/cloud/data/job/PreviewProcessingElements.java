/*
 * Keeps the preview width and output format as string labels, converting to and from OutputSize
 * and OutputFormat at the accessors.
 */
package com.hp.eprint.cloud.data.job;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Preview settings provided by the client, including size and format.
 */
@Root(name = "PreviewProcessingElements", strict = false)
@Order(elements = { "PreviewImageShortEdgeWidth", "Type" })
public class PreviewProcessingElements {
	@Element(name = "PreviewImageShortEdgeWidth", required = false)
	private String mShortEdgeWidth;
	@Element(name = "Type", required = false)
	private String mType;

	// The stored label is converted afresh on each call.
	public OutputSize getShortEdgeWidth() {
		return OutputSize.fromLabel(mShortEdgeWidth);
	}

	public OutputFormat getType() {
		return OutputFormat.fromLabel(mType);
	}

	// A null argument is ignored rather than clearing the stored label, so once set a value cannot
	// be removed.
	public void setShortEdgeWidth(OutputSize shortEdgeWidth) {
		if (shortEdgeWidth != null) {
			mShortEdgeWidth = shortEdgeWidth.toString();
		}
	}

	public void setType(OutputFormat type) {
		if (type != null) {
			mType = type.toString();
		}
	}

}
