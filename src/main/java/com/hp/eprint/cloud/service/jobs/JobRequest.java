/*
 * Request that POSTs raw job XML to either the print job or the render job collection, chosen from
 * the class passed in.
 */
package com.hp.eprint.cloud.service.jobs;

import com.hp.eprint.cloud.data.job.PrintJob;
import com.hp.eprint.cloud.data.job.RenderJob;
import com.hp.eprint.client.HttpMethod;
import com.hp.eprint.client.Request;
import com.squareup.okhttp.RequestBody;

public class JobRequest extends Request {
    private byte[] body;
    private String path;

    public <T> JobRequest(byte[] xml, Class<T> bodyType) {
        this.body = xml;
        // The class is compared by identity. PrintJob gives /jobs/printjobs/, RenderJob gives
        // /jobs/renderjobs/, and any other class leaves the path null.
        if (PrintJob.class == bodyType) {
            path = "/jobs/printjobs/";
        } else if (RenderJob.class == bodyType) {
            path = "/jobs/renderjobs/";
        }
    }


    @Override
    public String getPath() {
        return path;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    public RequestBody getBody() {
        return RequestBody.create(null, body);
    }
}
