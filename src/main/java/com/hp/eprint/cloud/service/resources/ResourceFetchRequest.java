/*
 * Request for the given path; PrinterService uses it to fetch printer and capability resources by
 * their link.
 */
package com.hp.eprint.cloud.service.resources;

/**
 * A resource request that keeps the default method and body of the base request.
 */
public class ResourceFetchRequest extends ResourceRequest {

    public ResourceFetchRequest(String path) {
        super(path);
    }
}
