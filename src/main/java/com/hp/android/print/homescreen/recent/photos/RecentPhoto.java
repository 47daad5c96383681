/*
 * Holds one recent photo: its MediaStore id and the file path that PhotoLoader resolved. The
 * adapter loads the thumbnail from the path, and the fragment passes that path to selectFile.
 */
package com.hp.android.print.homescreen.recent.photos;

import com.hp.android.print.homescreen.recent.Entity;

public class RecentPhoto implements Entity {
    private int mediaId;
    private String path;

    public RecentPhoto(int mediaId, String path) {
        this.mediaId = mediaId;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    public int getMediaId() {
        return mediaId;
    }
}
