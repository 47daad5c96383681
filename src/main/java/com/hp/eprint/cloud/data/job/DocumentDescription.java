/*
 * XML mapping, through the Simple framework, of one document's name, format, preview URI and data
 * sink URI. Parsing is non-strict, so unknown elements are skipped, and every element is optional,
 * so absent values stay null.
 */
package com.hp.eprint.cloud.data.job;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * The Order list covers Name, DocumentFormat and DataSinkURI; PreviewURI is not listed.
 */
@Root(strict = false)
@Order(elements = {
		"Name", 
		"DocumentFormat",
		"DataSinkURI" })
class DocumentDescription {
	@Element(name = "Name", required = false)
	private String name;
	@Element(name = "PreviewURI", required = false)
	private String previewUri;
	@Element(name = "DocumentFormat", required = false)
	private String format;
	@Element(name = "DataSinkURI", required = false)
	private String sinkUri;

	public String getName() {
		return this.name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getFormat() {
		return this.format;
	}

	public void setFormat(String value) {
		this.format = value;
	}

	public String getSinkUri() {
		return this.sinkUri;
	}

	public void setSinkUri(String value) {
		this.sinkUri = value;
	}

	public String getPreviewUri() {
		return this.previewUri;
	}

	public void setPreviewUri(String value) {
		this.previewUri = value;
	}
}
