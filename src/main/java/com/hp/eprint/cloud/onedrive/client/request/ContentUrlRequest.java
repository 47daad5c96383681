package com.hp.eprint.cloud.onedrive.client.request;

import com.hp.eprint.client.Request2;

/**
 * Where the content of one drive item is downloaded from.
 */
public class ContentUrlRequest extends Request2 {

    private final String itemId;

    public ContentUrlRequest(String itemId) {
        this.itemId = itemId;
    }

    @Override
    public String getPath() {
        return "/drive/items/" + itemId + "/content";
    }
}
