/*
 * Binds a preview's status reply: completion time, state and its reason as raw strings, a page
 * count, and a link that PrintJob stores as the preview's output location.
 */
package com.hp.eprint.cloud.data.job;

import com.hp.eprint.cloud.data.common.Link;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Preview status.
 */
@Root(name = "PreviewStatus", strict = false)
public class PreviewStatus {
	@Element(name = "DateTimeAtCompleted", required = false)
	private String mDateTimeCompleted;
	@Element(name = "Link", required = false)
	private Link mLink;
	/**
	 * An absent NoOfPages leaves this at 0.
	 */
	@Element(name = "NoOfPages", required = false)
	private int mNumberOfPages;
	@Element(name = "PreviewState", required = false)
	private String mState;
	@Element(name = "PreviewStateReason", required = false)
	private String mStateReason;

	public String getDateTimeCompleted() {
		return mDateTimeCompleted;
	}

	/**
	 * Unwraps the link to its href, null if either is missing.
	 */
	public String getLink() {
		return (mLink != null ? mLink.getHref() : null);
	}

	public int getNumberOfPages() {
		return mNumberOfPages;
	}

	public String getState() {
		return mState;
	}

	public String getStateReason() {
		return mStateReason;
	}
}
