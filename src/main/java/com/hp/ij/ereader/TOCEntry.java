/*
 * Record of one table-of-contents entry: title, bookmark, numeric position and nesting level, set
 * in the constructor and exposed only through getters, so they cannot change after construction;
 * toString joins all four into one line.
 */
package com.hp.ij.ereader;

public class TOCEntry {

    public TOCEntry(String title, String bookmark, double position, int level) {
        mBookmark = bookmark;
        mTitle = title;
        mPosition = position;
        mLevel = level;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getBookmark() {
        return mBookmark;
    }

    public double getPosition() {
        return mPosition;
    }
    
    public int getLevel() {
        return mLevel;
    }

    @Override
    public String toString() {
        String data = "Title: " + mTitle + " Bookmark: " + mBookmark + " Level: " + mLevel
                + " Pos: " + mPosition;
        return data;
    }

    private String mBookmark;
    private String mTitle;
    private double mPosition;
    private int mLevel;
    
}
