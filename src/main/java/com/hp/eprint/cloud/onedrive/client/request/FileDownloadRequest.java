package com.hp.eprint.cloud.onedrive.client.request;

import com.hp.eprint.client.Request2;

/**
 * The content of one drive item, to save to a file.
 */
public class FileDownloadRequest extends Request2 {

    private final String itemId;

    public FileDownloadRequest(String itemId) {
        this.itemId = itemId;
    }

    @Override
    public String getPath() {
        return "/drive/items/" + itemId + "/content";
    }
}
