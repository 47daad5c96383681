/*
 * Models a parsed response as an optional header and body. It adds helpers that dig through
 * header, general, info and status and map raw codes to enums. Each helper first checks every link
 * in that chain for null, so a partial header gives a fallback instead of an exception.
 */
package com.hp.eprint.ppl.data;

import com.hp.eprint.ppl.data.header.InfoType;
import com.hp.eprint.ppl.data.header.SeverityCode;
import com.hp.eprint.ppl.data.header.StatusCode;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="response", strict = false)
public class Response {
	
	@Element(required=false)
	private Body body;
	
	@Element(required=false)
	private Header header;
	
	public Response () {}

	public Body getBody() {
		return body;
	}

	public Header getHeader() {
		return header;
	}
	
	/*
	 * Get service data from a response
	 */
	public String getServiceInfoData() {
		// Returns null rather than throwing when the header, its general element or that element's
		// info is missing.
		if (header == null || header.getGeneral() == null || header.getGeneral().getInfo() == null) {
			return null;
		}
		
		return header.getGeneral().getInfo().getData();
	}
	
	/*
	 * Get service info type from a response
	 */
	public InfoType getServiceInfoType() {
		// Gives InfoType.UNKNOWN, never null, when any link is missing; otherwise the raw type
		// string is mapped through InfoType.fromCode.
		if (header == null || header.getGeneral() == null || header.getGeneral().getInfo() == null) {
			return InfoType.UNKNOWN;
		}
		
		return InfoType.fromCode(header.getGeneral().getInfo().getType());
	}
	
	/*
	 * Get service severity code from a response
	 */
	public SeverityCode getServiceSeverityCode() {
		// Severity and status code share one guard: without a header or status element the result
		// is the UNKNOWN constant of that enum.
		if (header == null || header.getStatus() == null) {
			return SeverityCode.UNKNOWN;
		}
		
		return SeverityCode.fromCode(header.getStatus().getSeverity());
	}
	
	/*
	 * Get service status code from a response
	 */
	public StatusCode getServiceStatusCode() {
		if (header == null || header.getStatus() == null) {
			return StatusCode.UNKNOWN;
		}
		
		return StatusCode.fromCode(header.getStatus().getCode());
	}

}
