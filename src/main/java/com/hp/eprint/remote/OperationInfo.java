/*
 * Describes one request so that a connector can build and send it without knowing which operation
 * it belongs to.
 */
package com.hp.eprint.remote;

import org.apache.http.HttpEntity;

/**
 * One call of a remote service: the path under the connector's base URL (or a full URL), the
 * method and the body, which may be null.
 */
public interface OperationInfo {

    String getUrl();

    HttpMethod getMethod();

    HttpEntity getEntity();
}
