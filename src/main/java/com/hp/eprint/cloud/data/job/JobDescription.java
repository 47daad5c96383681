/*
 * XML mapping of a job's name and originating user, read and written through the Simple framework
 * with every element optional.
 */
package com.hp.eprint.cloud.data.job;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(strict = false)
@Order(elements = {
		"Name",
		"JobOriginatingUserName" })
class JobDescription {
	@Element(name = "Name", required = false)
	private String name;
	// RenderJob stores the account's email address here.
	@Element(name = "JobOriginatingUserName", required = false)
	private String originatingUserName;

	public String getName() {
		return this.name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getOriginatingUserName() {
		return this.originatingUserName;
	}

	public void setOriginatingUserName(String value) {
		this.originatingUserName = value;
	}	
}
