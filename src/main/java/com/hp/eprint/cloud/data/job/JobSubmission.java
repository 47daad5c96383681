/*
 * Submission details of a job as an XML-mapped bean: start flag, a link, target device id and
 * email id, and a job-level copy count. The link is only read back, through getLinkHref, which
 * returns null when no Link element was present.
 */
package com.hp.eprint.cloud.data.job;

import com.hp.eprint.cloud.data.common.Link;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * job submission info.
 */
@Order( elements = {"StartImmediately", "Link", "DeviceId", "DeviceEmailId", "JobCopies"})
@Root( strict = false)
class JobSubmission {
	@Element( name = "StartImmediately", required = false)
	private boolean startImmediately;

	@Element( name = "Link", required = false)
	private Link link;

	@Element( name = "DeviceId", required = false)
	private String deviceId;
	
	@Element(name = "DeviceEmailId", required = false)
	private String deviceEmailId;

	// Primitive, so it is 0 when the element was absent on read and the setter was never called.
	@Element( name = "JobCopies", required = false)
	private int jobCopies;

	public void setJobCopies( int jobCopies ) {
		this.jobCopies = jobCopies;
	}
	
	public void setDeviceId( String deviceId ) {
		this.deviceId = deviceId;
	}

	public void setStartImmediately( boolean startImmediately ) {
		this.startImmediately = startImmediately;
	}

	public boolean isStartImmediately() {
		return startImmediately;
	}

	public String getLinkHref() { return link != null ? link.getHref() : null; }
	
	public void setDeviceEmailId(String emailId)
	{
		this.deviceEmailId = emailId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceEmailId()
	{
		return deviceEmailId;
	}

	public int getJobCopies() {
		return jobCopies;
	}
}
