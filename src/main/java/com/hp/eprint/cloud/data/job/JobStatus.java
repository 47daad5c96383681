/*
 * Binds the status reply for a whole cloud print job: timestamps, state and its message as raw
 * strings, document and error counts as ints, and an optional link. Unknown elements are ignored
 * and every bound element is optional.
 */
package com.hp.eprint.cloud.data.job;

import com.hp.eprint.cloud.data.common.Link;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Contains the status of a cloud print job request.
 */
@Root(strict = false)
@Order(elements = { "DateTimeAtCompleted", "DateTimeAtCreation", "DateTimeAtProcessing", "DocumentAccessErrors",
		"ErrorCounts", "NoOfDocuments", "JobState", "JobStateMessage", "Link" })
public class JobStatus {
	@Element(name = "DateTimeAtCompleted", required = false)
	private String mDateTimeCompleted;
	@Element(name = "DateTimeAtCreation", required = false)
	private String mDateTimeCreated;
	@Element(name = "DateTimeAtProcessing", required = false)
	private String mDateTimeProcessed;
	@Element(name = "JobState", required = false)
	private String mJobState;
	@Element(name = "JobStateMessage", required = false)
	private String mJobStateMessage;
	@Element(name = "Link", required = false)
	private Link mLink;
	// Counts are primitive ints, so a reply that omits DocumentAccessErrors, NoOfDocuments or
	// ErrorCounts reads as 0, indistinguishable from a real zero.
	@Element(name = "DocumentAccessErrors", required = false)
	private int mNumberOfDocumentAccessErrors;
	@Element(name = "NoOfDocuments", required = false)
	private int mNumberOfDocuments;

	@Element(name = "ErrorCounts", required = false)
	private int mNumberOfErrors;

	protected String getDateTimeCompleted() {
		return mDateTimeCompleted;
	}

	protected String getDateTimeCreated() {
		return mDateTimeCreated;
	}

	protected String getDateTimeProcessed() {
		return mDateTimeProcessed;
	}

	// Returns the raw state label; PrintJob.getStatus turns it into a JobState via
	// JobState.fromLabel.
	public String getJobState() {
		return mJobState;
	}

	public String getJobStateMessage() {
		return mJobStateMessage;
	}

	// Null when either the Link element or its href is missing.
	protected String getLinkLocation() {
		return (mLink != null ? mLink.getHref() : null);
	}

	protected int getNumberOfDocumentAccessErrors() {
		return mNumberOfDocumentAccessErrors;
	}

	protected int getNumberOfDocuments() {
		return mNumberOfDocuments;
	}

	protected int getNumberOfErrors() {
		return mNumberOfErrors;
	}
}
