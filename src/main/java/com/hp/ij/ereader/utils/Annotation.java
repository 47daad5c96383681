/*
 * Data holder for a note or highlight on a book page, with public fields that callers read and
 * write directly. The two constructors fill book and content details, and the setters record where
 * the note or highlight sits.
 */
package com.hp.ij.ereader.utils;

import android.graphics.Bitmap;
import android.text.TextUtils;

public class Annotation {

    public Annotation(String bookTitle, String chaptertitle, String pagePos, String content, int color) {
        this.mBookTitle = bookTitle;
        this.mChaptertitle = chaptertitle;
        this.mPagePosition = pagePos;
        this.mContent = content;
        this.mColor = color;
    }

    /**
     * Unlike the shorter constructor, this one also sets the EAN and both locations; the shorter
     * one leaves the locations null, so isNote() is false until setNoteLocation is called.
     */
    public Annotation(String bookTitle, String bookEAN, String chaptertitle, String pagePos, String content,
            String startPosition, String endPosition, int color) {
        this.mBookTitle = bookTitle;
        this.mBookEAN = bookEAN;
        this.mChaptertitle = chaptertitle;
        this.mPagePosition = pagePos;
        this.mStartLocation = startPosition;
        this.mEndLocation = endPosition;
        this.mContent = content;
        this.mColor = color;
    }

    public void setNoteLocation(String startLocation, int pageNumber, double noteXPos, double noteYPos) {

        this.mStartLocation = startLocation;
        // %03d pads to at least three digits: page 7 gives "007", 1234 stays "1234", and -5 gives
        // "-05".
        this.mPagePosition = String.format("%03d", pageNumber);
        this.mX = noteXPos;
        this.mY = noteYPos;
    }

    public void setHighlightLocations(String startLocation, String endLocation, String contentText, int pageNumber) {
        this.mStartLocation = startLocation;
        this.mEndLocation = endLocation;
        this.mContent = contentText;
        this.mPagePosition = String.format("%03d", pageNumber);
    }

    public boolean isNote() {
        boolean isNote = false;

        // A note has a start location but no end location; TextUtils.isEmpty treats null and ""
        // alike.
        isNote = !TextUtils.isEmpty(mStartLocation) & TextUtils.isEmpty(mEndLocation);
        return isNote;
    }

    public String mBookTitle;
    public String mBookEAN;
    public String mChaptertitle;
    public String mPagePosition;
    public String mContent;
    public int mColor = -1;
    public String mStartLocation;
    public String mEndLocation;
    public Bitmap mBitmap;
    public double mX;
    public double mY;

}
