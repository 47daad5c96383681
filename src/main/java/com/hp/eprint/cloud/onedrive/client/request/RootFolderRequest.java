/*
 * Sends a GET with a fixed path and holds no state, so one instance can be reused for every root
 * listing.
 */
package com.hp.eprint.cloud.onedrive.client.request;

import com.hp.eprint.client.Request;

/**
 * The children of the signed-in user's drive root.
 */
public class RootFolderRequest extends Request {

    @Override
    public String getPath() {
        return "/drive/root/children";
    }
}
