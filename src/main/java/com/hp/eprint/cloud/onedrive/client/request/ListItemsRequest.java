/*
 * Sends a GET using the drive's path-based addressing: folder path '/Documents/Bills' gives
 * '/drive/root:/Documents/Bills:/children'. The folder's path is read each time getPath is called.
 */
package com.hp.eprint.cloud.onedrive.client.request;

import com.hp.android.print.file.FileItem;
import com.hp.eprint.client.Request;

/**
 * The children of a drive folder, addressed by the folder item's path below the drive root.
 */
public class ListItemsRequest extends Request {

    private final FileItem folder;

    public ListItemsRequest(FileItem folder) {
        this.folder = folder;
    }

    @Override
    public String getPath() {
        return "/drive/root:" + folder.getPath() + ":/children";
    }
}
