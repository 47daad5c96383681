/*
 * Binds the status of one document in a print job: three timestamps and the state as raw strings,
 * plus a nested link. Every element is optional and strict=false lets unknown elements pass, so
 * any field may stay null after parsing.
 */
package com.hp.eprint.cloud.data.job;

import com.hp.eprint.cloud.data.common.Link;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Contains the state of a specific document as part of a cloud print request.
 */
@Root(strict = false)
@Order(elements = { "DateTimeAtCompleted", "DateTimeAtCreation", "DateTimeAtDeviceNotified", "DocumentState", "Link" })
public class JobDocumentStatus {
	@Element(name = "DateTimeAtCompleted", required = false)
	private String mDateTimeCompleted;
	@Element(name = "DateTimeAtCreation", required = false)
	private String mDateTimeCreated;
	@Element(name = "DateTimeAtDeviceNotified", required = false)
	private String mDateTimeDeviceNotified;
	@Element(name = "DocumentState", required = false)
	private String mDocumentState;
	@Element(name = "Link", required = false)
	private Link mLink;

	protected String getDateTimeCompleted() {
		return mDateTimeCompleted;
	}

	protected String getDateTimeCreated() {
		return mDateTimeCreated;
	}

	protected String getDateTimeDeviceNotified() {
		return mDateTimeDeviceNotified;
	}

	public String getDocumentState() {
		return mDocumentState;
	}

	// Yields null both when no Link element was parsed and when it had no href.
	protected String getLinkLocation() {
		return (mLink != null ? mLink.getHref() : null);
	}

	// Creates the Link on first use so a status built in code can carry a location; later calls
	// just overwrite the href.
	protected void setLinkLocation(String linkLocation) {
		if (mLink == null) {
			mLink = new Link();
		}
		mLink.setHref(linkLocation);
	}
}
