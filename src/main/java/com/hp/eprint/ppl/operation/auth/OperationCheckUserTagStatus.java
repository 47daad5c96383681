package com.hp.eprint.ppl.operation.auth;

import com.hp.eprint.remote.HttpMethod;
import com.hp.eprint.remote.OperationInfo;

import org.apache.http.HttpEntity;

/**
 * Class to manage the operation to check the state of a user tag.
 */
public class OperationCheckUserTagStatus implements OperationInfo{

	/**
	 * The check uses a plain GET with no body, so only the fixed path identifies the request.
	 */
	@Override
	public String getUrl() {
		return "auth/check/";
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
