/*
 * Base for page-preview sources. Subclasses report a page count and decode a page, and showPage
 * sets that page on an ImageView synchronously, logging and leaving the view unchanged if decoding
 * throws or runs out of memory.
 */
package com.hp.android.print.preview.menu.submenu;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.hp.android.print.utils.Logger;

public abstract class PageImageAdapter {

	private static final String TAG = PageImageAdapter.class.getName();

    public abstract int getCount();

    protected abstract Bitmap loadPage(int page);
    
    public void showPage(ImageView imageview, int page) {
        try {
            imageview.setImageBitmap(loadPage(page));
        } catch (final OutOfMemoryError e) {
        	Logger.warning(TAG, "Failed to allocate PDF page!");
        } catch (final Exception e) {
        	Logger.warning(TAG, "Other exception", e);
        }
    }
}
