/*
 * Holds the optional directory, job and service lists that Simple XML reads from a response's body
 * element. Any getter returns null when its element is absent, and unknown elements are skipped
 * because strict is false.
 */
package com.hp.eprint.ppl.data;

import com.hp.eprint.ppl.data.directory.Directory;
import com.hp.eprint.ppl.data.job.Job;
import com.hp.eprint.ppl.data.service.Service;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="body", strict = false)
public class Body {
	
	@ElementList(required=false)
	private List<Directory> directories;
	
	@ElementList(required=false)
	private List<Job> jobs;
	
	@ElementList(required=false)
	private List<Service> services;
	
	public Body () {}
	
	public List<Directory> getDirectories() {
		return directories;
	}

	public List<Job> getJobs() {
		return jobs;
	}

	public List<Service> getServices() {
		return services;
	}

}
