package com.hp.eprint.ppl.operation.job;

import com.hp.eprint.remote.HttpMethod;
import com.hp.eprint.remote.OperationInfo;

import org.apache.http.HttpEntity;

/**
 * Class to manage the operation to monitor a job.
 */
public class OperationMonitorJob implements OperationInfo {

	// Job identifier.
	private String mId;
	
	/**
	 * Class constructor.
	 * 
	 * @param	id	Job identifier.
	 */
	public OperationMonitorJob(String id)
	{
		mId = id;
	}
	
	@Override
	public String getUrl() {
		// Monitoring reads the same path that cancelling deletes.
		return "job/" + mId;
	}

	@Override
	public HttpMethod getMethod() {
		return HttpMethod.GET;
	}

	@Override
	public HttpEntity getEntity() {
		return null;
	}

}
