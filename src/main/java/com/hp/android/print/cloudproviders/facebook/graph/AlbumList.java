/*
 * Gson target for one page of the user's album list. data holds the albums, and paging, when
 * present, gives the next link and after cursor that fetchAlbums follows.
 */
package com.hp.android.print.cloudproviders.facebook.graph;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AlbumList {

    @SerializedName("data")
    private List<Album> data;

    @SerializedName("paging")
    private Paging paging;

    public List<Album> getData() {
        return data;
    }

    public void setPaging(Paging paging) {
        this.paging = paging;
    }

    public void setData(List<Album> data) {
        this.data = data;
    }

    public Paging getPaging() {
        return paging;
    }
}
