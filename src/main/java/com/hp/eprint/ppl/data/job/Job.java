/*
 * Maps a job XML element: its id, directory and timestamp attributes and its status element must
 * be present, while source, session, release, content, messages and services are optional. Jobs
 * sort by their numeric timestamp and are equal when id and directory id match, whatever their
 * other fields hold. getService reaches the service through the nested Services wrapper.
 */
package com.hp.eprint.ppl.data.job;

import com.hp.eprint.ppl.data.directory.Directory;
import com.hp.eprint.ppl.data.service.Release;
import com.hp.eprint.ppl.data.service.Service;

import java.util.Vector;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Sets the order in which attributes and elements are written when a job is serialised.
 */
@Order(attributes = { "id", "directory", "timestamp" }, elements = { "source",
		"status", "sessionid", "release", "content", "messages", "services" })
@Root(strict = false)
public class Job implements Comparable<Job> {
	// ***************************************************************************
	// *** Properties
	// ***************************************************************************
	@Attribute
	private String directory;
	@Attribute
	private String id;
	@Attribute
	private String timestamp;

	@Element(required = false)
	private Source source;
	@Element(required = false)
	private SessionId sessionid;
	// Unlike the other elements, status does not set required=false, so reading a job that lacks
	// one fails.
	@Element
	private Status status;
	@Element(required = false)
	private Release release;
	@Element(required = false)
	private Content content;
	@Element(required = false)
	private Services services;

	// Each message is read from a separate message entry inside the messages element; when the
	// list is absent the field stays null.
	@ElementList(entry = "message", required = false)
	private Vector<String> messages;

	@Attribute(required = false)
	private long totalSent;
	@Attribute(required = false)
	private long totalSize;

	@Attribute(required = false)
	private String serviceid;

	// ***************************************************************************
	// *** Constructor
	// ***************************************************************************
	public Job() {
	    super();
	}

	@Override
	public int compareTo(Job another) {
		// Compares parsed numbers, so "900" sorts before "1000" even though it comes after it as
		// text. A timestamp that does not parse counts as 0 and sorts before any positive one.
		return this.getTimestamp().compareTo(another.getTimestamp());
	}

	@Override
	public boolean equals(Object o) {

		boolean equals = false;

		if (this == o) {
			equals = true;
		} else if (o == null) {
			equals = false;
		} else if (getClass() != o.getClass()) {
			equals = false;
		} else {
			Job other = (Job) o;

			// Two jobs with the same id and directory are equal even when their status or content
			// differ.
			if (other.getId().equals(id)
					&& other.getDirectoryId().equals(directory)) {
				equals = true;
			} else {
				equals = false;
			}
		}

		return equals;
	}

	// ***************************************************************************
	// *** Basic Getter/Setter
	// ***************************************************************************
	public Content getContent() {
		return content;
	}

	public Directory getDirectory() {
		return null;
	}

	public String getDirectoryId() {
		return directory;
	}

	public String getId() {
		return id;
	}

	public Vector<String> getMessages() {
		return messages;
	}

	public Release getRelease() {
		return release;
	}

	public Service getService() {
		Service service = null;

		// Returns the service from the Services wrapper only when both are present; in every other
		// case the result is null.
		if ((null != services) && (null != services.getService())) {
			service = services.getService();
		} else if (null != serviceid) {
		}


		return service;
	}

	public String getServiceId() {
		return serviceid;
	}

	public Services getServices() {
		return services;
	}

	public SessionId getSessionid() {
		return sessionid;
	}

	public Source getSource() {
		return source;
	}

	public Status getStatus() {
		return status;
	}

	public Long getTimestamp() {
		Long ret;

		try {
			// Long.valueOf throws NumberFormatException for null or non-numeric text such as
			// "12a", and the catch turns that into 0.
			ret = Long.valueOf(timestamp);
		} catch (Exception e) {
			ret = (long) 0;
		}

		return ret;
	}

	public long getTotalSent() {
		return totalSent;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setContent(Content newContent) {
		content = newContent;
	}

	public void setDirectory(String newDirectory) {
		directory = newDirectory;
	}

	public void setId(String newId) {
		id = newId;
	}

	public void setMessages(Vector<String> newMessages) {
		messages = newMessages;
	}

	public void setRelease(Release newRelease) {
		release = newRelease;
	}

	public void setServices(Services newServices) {
		services = newServices;
	}

	public void setSessionid(SessionId newSessionid) {
		sessionid = newSessionid;
	}

	public void setSource(Source newSource) {
		source = newSource;
	}

	public void setStatus(Status newStatus) {
		status = newStatus;
	}

	public void setTimestamp(String newTimestamp) {
		timestamp = newTimestamp;
	}

	public void setTotalSent(long newTotalSent) {
		totalSent = newTotalSent;
	}

	public void setTotalSize(long newTotalSize) {
		totalSize = newTotalSize;
	}
}
