/*
 * Previews a web print job as one image per page and sends the chosen page range. The image-list
 * constructor sets the page count to the number of URIs and the range to the whole set.
 * fillThumbnail decodes page n from the file path of the (n-1)th URI. prepareIntentAbs adds the
 * range as "start-end".
 */
package com.hp.android.print.preview.menu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.hp.android.print.R;
import com.hp.android.print.utils.Log;

import java.util.List;

public class MenuManagerWeb extends MenuManagerDocument {
    private static final String TAG = MenuManagerWeb.class.getName();

    /**
     * Stays null when the three-argument constructor is used.
     */
    private List<Uri> mImages;

    public MenuManagerWeb(Fragment frag, Activity ac, View view) {
        super(frag, ac, view);
    }

    public MenuManagerWeb(Fragment frag, Activity ac, View view, List<Uri> imagesUri) {
        super(frag, ac, view);

        mImages = imagesUri;

        // imagesUri must be non-null. For example, 3 images give cNumberOfPages = 3, cStartPage =
        // 1 and cEndPage = 3.
        cNumberOfPages = imagesUri.size();

        cStartPage = 1;
        cEndPage = cNumberOfPages;
    }

    @Override
    protected void fillThumbnail(ImageView printPreviewView, int page) {
        // Pages are 1-based, so page 1 reads index 0. Decode failures and out-of-memory errors are
        // logged rather than thrown to the caller.
        try {

            // Getting the Bitmap from the image Path
            Bitmap bitmap = BitmapFactory.decodeFile(mImages.get(page - 1).getPath());

            // Loading the Bitmap to the ImageView
            printPreviewView.setImageBitmap(bitmap);

            // Set a white background behind the image
            printPreviewView.setBackgroundColor(printPreviewView.getResources().getColor(R.color.unified_font_white));
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Failed to allocate PDF page!");
        } catch (Exception exception) {
            Log.e(TAG, "Other exception", exception);
        }
    }

    @Override
    protected void prepareIntentAbs() {
        super.prepareIntentAbs();

        // The range 1 to 3 is written as "1-3".
        mIntent.putExtra("org.ralvino.intent.extra.PAGES", String.format("%s-%s", cStartPage, cEndPage));
    }

}
