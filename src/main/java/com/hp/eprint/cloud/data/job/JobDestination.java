/*
 * XML-mapped bean for a job's destination: a start-at-once flag and an output device name. Simple
 * XML writes the two elements in @Order sequence and, on reading, ignores unknown elements and
 * leaves absent ones at false and null.
 */
package com.hp.eprint.cloud.data.job;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Order( elements = {"StartImmediately","OutputDevice"})
@Root( strict = false)
class JobDestination {
	@Element( name = "StartImmediately", required = false)
	private boolean startImmediately;

	@Element( name = "OutputDevice", required = false)
	private String outputDevice;

	public void setOutputDevice( String outputDevice ) {
		this.outputDevice = outputDevice;
	}

	public void setStartImmediately( boolean startImmediately ) {
		this.startImmediately = startImmediately;
	}

	public boolean isStartImmediately() {
		return startImmediately;
	}

	public String getOutputDevice() {
		return outputDevice;
	}
}
