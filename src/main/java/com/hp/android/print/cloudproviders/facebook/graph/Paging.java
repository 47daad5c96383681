/*
 * Gson model for the paging block of a Graph list reply. The provider treats a non-null next as
 * the sign that another page exists and sends cursors.after back as the after parameter. previous
 * and before are never read by it.
 */
package com.hp.android.print.cloudproviders.facebook.graph;

import com.google.gson.annotations.SerializedName;

/**
 * @brief GSON representation of internal paging object in Facebook
 */
public class Paging  {

    @SerializedName("cursors")
    private Cursors cursors;

    @SerializedName("next")
    private String next;

    @SerializedName("previous")
    private String previous;

    public Cursors getCursors() {
        return cursors;
    }

    public void setCursors(Cursors cursors) {
        this.cursors = cursors;
    }

    public void setNext(String next) {
        this.next = next;
    }

    public String getNext() {
        return next;
    }

    public void setPrevious(String previous) {
        this.previous = previous;
    }

    public String getPrevious() {
        return previous;
    }
}
