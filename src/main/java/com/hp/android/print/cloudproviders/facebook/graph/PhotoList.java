/*
 * Gson target for one page of an album's photos or of recent uploads. data holds the photos, and
 * paging, when present, lets fetchPhotos request the next page.
 */
package com.hp.android.print.cloudproviders.facebook.graph;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PhotoList {

    @SerializedName("data")
    private List<Photo> data;

    @SerializedName("paging")
    private Paging paging;

    public List<Photo> getData() {
        return data;
    }

    public void setData(List<Photo> data) {
        this.data = data;
    }

    public void setPaging(Paging paging) {
        this.paging = paging;
    }

    public Paging getPaging() {
        return paging;
    }
}
