/*
 * Gson model for one album entry in the Graph album list. The provider copies the id into a
 * folder's path and the name into its display name.
 */
package com.hp.android.print.cloudproviders.facebook.graph;

import com.google.gson.annotations.SerializedName;

/**
 * @brief Gson representation of an Album in Facebook.
 */
public class Album {
    @SerializedName("name")
    private String name;

    @SerializedName("id")
    private String id;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
