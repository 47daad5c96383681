package com.hp.android.print.cloudproviders.facebook.graph;

import com.google.gson.annotations.SerializedName;

/**
 * @brief Class that represents the cursors in the information returned by Graph API
 */
public class Cursors {

    /** @brief beforeCursor */
    @SerializedName("before")
    private String before;

    /** @brief afterCursor */
    @SerializedName("after")
    private String after;

    /**
     * Cursor for the previous page. The listings here only page forward, using after.
     */
    public String getBefore() {
        return before;
    }

    public void setBefore(String before) {
        this.before = before;
    }

    /**
     * Cursor passed back as the "after" parameter to fetch the next page.
     */
    public String getAfter() {
        return this.after;
    }

    public void setAfter(String after) {
        this.after = after;
    }
}
