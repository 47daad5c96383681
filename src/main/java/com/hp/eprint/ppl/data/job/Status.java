/*
 * Maps a job's status element with its code, message, detailed message and link, keeping the code
 * as text; getJobStatus and setJobStatus convert between that text and a JobStatus constant.
 */
package com.hp.eprint.ppl.data.job;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Sets the order in which these elements are written when a status is serialised.
 */
@Order(elements = { "code", "message", "detailedmessage", "link" })
@Root(strict = false)
public class Status {

	@Element(required = false)
	private String code;
	@Element(required = false)
	private String detailedmessage;
	@Element(required = false)
	private Link link;
	@Element(required = false)
	private String message;

	// *******************************************************************************
	// Basic Getter/Setter
	// *******************************************************************************
	public String getCode() {
		return code;
	}

	public String getDetailedmessage() {
		return detailedmessage;
	}

	// Throws if code is null or not an integer. Returns null for integer codes that JobStatus
	// does not list.
	public JobStatus getJobStatus() {
		return JobStatus.get(Integer.valueOf(code));
	}

	public Link getLink() {
		return link;
	}

	public String getMessage() {
		return message;
	}

	public void setCode(String newCode) {
		code = newCode;
	}

	public void setDetailedmessage(String newDetailedmessage) {
		detailedmessage = newDetailedmessage;
	}

	public void setJobStatus(JobStatus newStatus) {
		// Stores the constant's integer code as decimal text, so getJobStatus reads the same
		// constant back. A null argument throws NullPointerException.
		code = String.valueOf(newStatus.getCode());
	}

	public void setLink(Link newLink) {
		link = newLink;
	}

	public void setMessage(String newMessage) {
		message = newMessage;
	}

}
