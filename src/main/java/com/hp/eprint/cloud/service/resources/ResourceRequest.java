/*
 * Base for requests whose path is fixed by the caller at construction and returned unchanged;
 * subclasses choose the method and the body.
 */
package com.hp.eprint.cloud.service.resources;

import com.hp.eprint.client.Request;

/**
 * The base class for {@link com.hp.eprint.client.Request} objects addressed by a given path.
 */
abstract public class ResourceRequest extends Request {
    private String path;

    /**
     * Constructor for a {@link ResourceRequest} object. It requires a path parameter.
     *
     * @param path path of the resource
     */
    public ResourceRequest(String path){
        this.path = path;
    }

    @Override
    public String getPath() {
        return path;
    }
}
