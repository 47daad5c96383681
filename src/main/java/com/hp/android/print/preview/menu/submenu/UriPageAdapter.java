/*
 * Serves page previews from a list of image file URIs, one per page. Each file is decoded
 * synchronously through the base showPage, and then a background colour from resources is set on
 * the view.
 */
package com.hp.android.print.preview.menu.submenu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.hp.android.print.R;

import java.util.List;

public class UriPageAdapter extends PageImageAdapter {

    /** The list of page image URIs. */
    private List<Uri> uris;

    /**
     * Constructor.
     * @param uris the URI list.
     */
    public UriPageAdapter(final List<Uri> uris) {
        this.uris = uris;
    }

    @Override
    public int getCount() {
        return uris.size();
    }

    @Override
    protected Bitmap loadPage(int page) {
        // Pages are 1-based, so page 1 reads index 0; an out-of-range page throws, and the base
        // showPage logs it.
        return BitmapFactory.decodeFile(uris.get(page - 1).getPath());
    }

    @Override
    public void showPage(ImageView imageview, int page) {
        super.showPage(imageview, page);
        imageview.setBackgroundColor(imageview.getResources().getColor(R.color.unified_font_white));
    }
    
}
