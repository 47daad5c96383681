package com.hp.eprint.remote;

import java.util.Map;

/**
 * Sends {@link OperationInfo}s with the given request headers. Each returns null when the service
 * could not be reached.
 */
public interface Connector {

    /** Reads the body of the reply as XML into the given class. */
    <T> OperationResponse<T> doOperation(OperationInfo operation, Map<String, String> requestParameters, Class<T> envelopeClass);

    /** Gives the body of the reply as it came. */
    StreamResponse doOperation(OperationInfo operation, Map<String, String> requestParameters);
}
