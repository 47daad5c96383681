/*
 * Sends a GET whose path ends in /content, with the id inserted unchanged: item '123' gives
 * '/drive/items/123/content'.
 */
package com.hp.eprint.cloud.onedrive.client.request;

import com.hp.eprint.client.Request;

/**
 * The content of one drive item, to save to a file.
 */
public class FileDownloadRequest extends Request {

    private final String itemId;

    public FileDownloadRequest(String itemId) {
        this.itemId = itemId;
    }

    @Override
    public String getPath() {
        return "/drive/items/" + itemId + "/content";
    }
}
