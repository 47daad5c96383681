/*
 * Request that PUTs a file's raw bytes to a data sink URI supplied by the caller, which is used as
 * the whole request path.
 */
package com.hp.eprint.cloud.service.jobs;

import android.support.annotation.NonNull;

import com.hp.eprint.client.HttpMethod;
import com.hp.eprint.client.Request;
import com.squareup.okhttp.RequestBody;

import java.io.File;

/**
 * The class representing a request to upload a file to the Cloud.
 */
public class DocumentUploadRequest extends Request {

    private final String dataSinkUri;
    private final File file;

    public DocumentUploadRequest(final String dataSinkUri, @NonNull final File file){
        this.dataSinkUri = dataSinkUri;
        this.file = file;
    }

    @Override
    public String getPath() {
        return dataSinkUri;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.PUT;
    }

    @Override
    public RequestBody getBody() {
        // A new body is built on every call and reads the file with no media type set, so the file
        // must still exist when the request is sent.
        return RequestBody.create(null, file);
    }

}
