/*
 * Holds a page selection as start page, end page and a PageRange2 kind, compared and hashed by all
 * three fields.
 */
package com.hp.eprint.options;

import java.io.Serializable;

/**
 * POJO for printing 'Number of Pages' option
 */
public class PageSelection implements Serializable {

    /**
     * Start defaults to 1, so the constructor only needs the end page.
     */
    private int startPage = 1, endPage;
    private PageRange2 range;

    public PageSelection(int endPage, PageRange2 range) {
        this.endPage = endPage;
        this.range = range;
    }

    public int getStartPage() {
        return startPage;
    }

    public void setStartPage(int startPage) {
        this.startPage = startPage;
    }

    public void setRange(PageRange2 range) {
        this.range = range;
    }

    public int getEndPage() {
        return endPage;
    }

    public void setEndPage(int endPage) {
        this.endPage = endPage;
    }

    public PageRange2 getRange() {
        return range;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PageSelection that = (PageSelection) o;

        if (startPage != that.startPage) return false;
        if (endPage != that.endPage) return false;
        if (range != that.range) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = startPage;
        result = 31 * result + endPage;
        result = 31 * result + (range != null ? range.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        String str = null;
        // range must be non-null here, since a switch on a null enum throws NullPointerException.
        // ALL gives all; SINGLE and MULTI give start-end, e.g. start 3 and end 7 give 3-7, and a
        // single page 4 gives 4-4.
        switch (range) {
            case ALL:
                str = range.toString();
                break;

            case SINGLE:
            case MULTI:
                str = String.format("%s-%s", startPage, endPage);
                break;
        }
        return str;
    }
}
