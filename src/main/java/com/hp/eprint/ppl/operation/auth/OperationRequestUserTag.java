package com.hp.eprint.ppl.operation.auth;

import com.hp.eprint.remote.HttpMethod;
import com.hp.eprint.remote.OperationInfo;

import org.apache.http.HttpEntity;

/**
 * Class to manage the operation to request a user tag.
 */
public class OperationRequestUserTag implements OperationInfo{

	/**
	 * Requesting a tag uses PUT on the auth root with no body.
	 */
	@Override
	public String getUrl() {
		return "auth/";
	}

	@Override
	public HttpMethod getMethod() {
		return HttpMethod.PUT;
	}

	@Override
	public HttpEntity getEntity() {
		return null;
	}
}
