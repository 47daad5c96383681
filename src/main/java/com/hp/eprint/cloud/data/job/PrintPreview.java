/*
 * Serves as both the preview request body, carrying size and format options, and the service's
 * reply, read for status and processing-options URIs. The output URI is not bound to XML; PrintJob
 * sets it from each status poll and later downloads the render from it.
 */
package com.hp.eprint.cloud.data.job;

import com.hp.eprint.cloud.data.common.TextValue;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * A preview of a print job.
 */
@Root(name = "PrintPreview", strict = false)
@Namespace(reference="http://www.hp.com/schemas/imaging/con/cloud/onramp/2009/12/20")
@Order(elements = { "PreviewProcessingElements", "PreviewStatusURI", "PreviewProcessingElementsURI" })
public class PrintPreview {
	@Element(name = "PreviewProcessingElements", required = false)
	private PreviewProcessingElements mProcessingElements;
	// Pre-created so a preview built in code returns null URIs instead of failing; the getters
	// still guard against null.
	@Element(name = "PreviewStatusURI", required = false)
	private TextValue mStatusUri = new TextValue();
	@Element(name = "PreviewProcessingElementsURI", required = false)
	private TextValue mProcessingElementsUri = new TextValue();
	private String mOutputUri;

	protected String getOutputUri() {
		return mOutputUri;
	}

	// PrintJob.createPreview treats a non-null value as proof the preview exists and re-posts
	// options to it instead of creating a new one.
	public String getProcessingElementsUri() {
		return (mProcessingElementsUri != null ? mProcessingElementsUri.getValue() : null);
	}

	public String getStatusUri() {
		return (mStatusUri != null ? mStatusUri.getValue() : null);
	}

	protected void setOutputUri(String outputUri) {
		mOutputUri = outputUri;
	}

	public void setShortEdgeWidth(OutputSize shortEdgeWidth) {
		if (mProcessingElements == null) {
			mProcessingElements = new PreviewProcessingElements();
		}
		mProcessingElements.setShortEdgeWidth(shortEdgeWidth);
	}

	public void setType(OutputFormat type) {
		if (mProcessingElements == null) {
			mProcessingElements = new PreviewProcessingElements();
		}
		mProcessingElements.setType(type);
	}

}
