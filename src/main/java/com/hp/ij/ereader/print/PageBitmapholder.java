package com.hp.ij.ereader.print;

/**
 * Holds the file of a page bitmap created for printing and its page number.
 */
public class PageBitmapholder {

    /**
     * @param bitmapfile path of the page bitmap file
     * @param pagenumber page number of the bitmap
     */
    public PageBitmapholder(String bitmapfile, int pagenumber) {
        this.mPageBitmapFile = bitmapfile;
        this.mPageNumber = pagenumber;
    }

    public int getPageNumber() {
        // A null page number is reported as 0, so 0 also stands for "unknown".
        int pageNum = 0;
        if (this.mPageNumber != null)
            pageNum = this.mPageNumber.intValue();
        return pageNum;
    }

    public String mPageBitmapFile;
    /**
     * Boxed so the public field can be set to null from outside the constructor.
     */
    public Integer mPageNumber;
}
