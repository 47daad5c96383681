package com.hp.eprint.cloud.service.resources;

import com.hp.eprint.client.Request2;

/**
 * The base class for {@link com.hp.eprint.client.Request2} objects addressed by a given path.
 */
abstract public class ResourceRequest extends Request2 {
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
