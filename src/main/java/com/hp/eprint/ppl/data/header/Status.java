/*
 * Maps a status XML element to its code, message, optional message and severity, and converts the
 * two integers into StatusCode and SeverityCode constants when asked.
 */
package com.hp.eprint.ppl.data.header;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "status", strict = false)
public class Status {
	/**
	 * A missing code or severity element leaves the field at 0, which reads as OK and NOT_RELEVANT
	 * respectively, not as UNKNOWN.
	 */
	@Element(name = "code", required = false)
	private int code;
	@Element(name = "message", required = false)
	private String message;
	@Element(name = "optionalmessage", required = false)
	private String optionalMessage;
	@Element(name = "severity", required = false)
	private int severity;

	// *******************************************************************************
	// Methods
	// *******************************************************************************
	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public String getOptionalMessage() {
		return optionalMessage;
	}

	public int getSeverity() {
		return severity;
	}

	public SeverityCode getSeverityCode() {
		return SeverityCode.fromCode(severity);
	}

	public StatusCode getStatusCode() {
		return StatusCode.fromCode(code);
	}
}
