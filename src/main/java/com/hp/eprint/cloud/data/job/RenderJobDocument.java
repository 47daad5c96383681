/*
 * A render job document tied to a local file, mapped to XML as processing elements, status and
 * description. Its description is first built locally from the file, then replaced by the server's
 * through update. The data sink and output URIs are read from whichever description is current.
 */
package com.hp.eprint.cloud.data.job;

import android.net.Uri;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "RenderJobDocument", strict = false)
@Order(elements = { 
		"RenderJobDocumentProcessingElements", 
		"RenderJobDocumentStatus", 
		"RenderJobDocumentDescription" })
public class RenderJobDocument  extends JobDocumentBase {
	@Element(name = "RenderJobDocumentProcessingElements", required = false)
	private JobPageLayout mProcessingElements;
	@Element(name = "RenderJobDocumentStatus", required = false)
	private JobDocumentStatus mStatus;
	@Element(name = "RenderJobDocumentDescription", required = false)
	private JobDocument mDescription;

	public RenderJobDocument() {
	}

	// The name is the ASCII-only file name, the format is the extension with png given as jpg, and
	// the charset is UTF-8.
	public RenderJobDocument(Uri fileUri) {
		super(fileUri);

		setName(getFileName());
		setFormat(getFileExtension());
		setCharset("UTF-8");
	}

	private void setCharset(String charset) {
		if (mDescription == null) {
			mDescription = new JobDocument();
		}
		
		mDescription.setDocumentCharset(charset);
	}

	private void setFormat(String format) {
		if (mDescription == null) {
			mDescription = new JobDocument();
		}
		
		mDescription.setDocumentFormat(format);
	}

	private void setName(String name) {
		if (mDescription == null) {
			mDescription = new JobDocument();
		}
		
		mDescription.setName(name);
	}
	
	@Override
	protected String getDataSinkUrl() {
		return (mDescription != null) ? mDescription.getDataSinkUri() : null;
	}

	@Override
	protected String getName() {
		return (mDescription != null) ? mDescription.getName() : null;
	}

	protected String getOutputUri() {
		return (mDescription != null) ? mDescription.getOutputUri() : null;
	}

	// Replaces all three parts with the given document's objects, so both documents share them
	// afterwards.
	protected void update(RenderJobDocument document) {
		mDescription = document.mDescription;
		mProcessingElements = document.mProcessingElements;
		mStatus = document.mStatus;
	}
}
