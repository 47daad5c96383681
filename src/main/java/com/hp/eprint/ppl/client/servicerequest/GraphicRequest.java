package com.hp.eprint.ppl.client.servicerequest;

import com.hp.eprint.client.Request;

/**
 * HTTP request returning graphics data
 */
public class GraphicRequest extends Request {

    private String graphicType;
    private String graphicId;

    public GraphicRequest(String graphicType, String graphicId) {
        this.graphicType = graphicType;
        this.graphicId = graphicId;
    }

    @Override
    public String getPath() {
        // Unlike the other paths, this one begins with a slash.
        return "/service/graphic/" + graphicType + "/" + graphicId;
    }

    /** The graphic's cache key: its path, which names it uniquely. */
    public String getKey() {
        return getPath();
    }

}
