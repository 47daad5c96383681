/*
 * Sends a GET whose path is used exactly as given, so the caller must remove the API base from the
 * next link first.
 */
package com.hp.eprint.cloud.onedrive.client.request;

import com.hp.eprint.client.Request;

/**
 * The next page of a folder listing: the path of the listing's next link, below the API base.
 */
public class NextPageRequest extends Request {

    private final String nextPath;

    public NextPageRequest(String nextPath) {
        this.nextPath = nextPath;
    }

    @Override
    public String getPath() {
        return nextPath;
    }
}
