/*
 * Gson model for one stored size of a photo, with pixel height and width and the image URL in
 * source. Photo compares heights to find the largest image, and the provider uses the source URLs
 * as download and preview paths.
 */
package com.hp.android.print.cloudproviders.facebook.graph;

import com.google.gson.annotations.SerializedName;

/**
 * @brief Gson representation of an image returned by Facebook
 */
public class Image {

    @SerializedName("height")
    private Integer height;

    @SerializedName("width")
    private Integer width;

    @SerializedName("source")
    private String source;

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public String getSource() {
        return this.source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
