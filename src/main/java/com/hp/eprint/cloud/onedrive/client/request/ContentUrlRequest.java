/*
 * Sends a GET for the medium size of the first thumbnail set, with the item id inserted unchanged:
 * '123' gives '/drive/items/123/thumbnails/0/medium'.
 */
package com.hp.eprint.cloud.onedrive.client.request;

import com.hp.eprint.client.Request;

/**
 * The address of one drive item's thumbnail picture (the thumbnail set's "url").
 */
public class ContentUrlRequest extends Request {

    private final String itemId;

    public ContentUrlRequest(String itemId) {
        this.itemId = itemId;
    }

    @Override
    public String getPath() {
        return "/drive/items/" + itemId + "/thumbnails/0/medium";
    }
}
