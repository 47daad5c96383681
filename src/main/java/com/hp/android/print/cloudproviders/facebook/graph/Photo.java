/*
 * Gson model for one photo: its id, the list of stored image sizes, a name, and the creation time,
 * which Gson parses into a Date.
 */
package com.hp.android.print.cloudproviders.facebook.graph;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

/**
 * @brief Class that holds the Gson information of a Photo in Facebook
 */
public class Photo {

    /**  @brief Id of the photo */
    @SerializedName("id")
    private String id;

    /** @brief List of images in various sizes */
    @SerializedName("images")
    private List<Image> images;

    @SerializedName("name")
    private String name;

    @SerializedName("created_time")
    private Date createdTime;

    /**
     * Returns the URL of the image with the greatest height. On a tie the earlier image is kept,
     * and an empty list gives null. Example: heights 320, 720 and 720 pick the first 720 image.
     */
    public String getLargestImageSource() {
        Image largest = null;
        for (Image image : images) {
            if ((largest == null) || (image.getHeight() > largest.getHeight())) {
                largest = image;
            }
        }
        return (largest != null) ? largest.getSource() : null;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImages(List<Image> images) {
        this.images = images;
    }

    public String getId() {
        return this.id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Image> getImages() {
        return images;
    }

    public String getName() {
        return name;
    }

    public Date getCreatedTime() {
        return createdTime;
    }
}
