/*
 * ViewPager transformer that shifts pages less than two positions from the current one toward the
 * center. The shift grows linearly with the distance.
 */
package com.hp.android.print;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.hp.android.print.preview.PrintPreviewView;

public class PreviewPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        PrintPreviewView preview = (PrintPreviewView) page.findViewById(R.id.preview_photo);

        //only pages close to the current one are translated
        if (position >= 2 || position <= -2) {
            // Pages at two or more positions away keep whatever translation they last received; it
            // is not reset to zero.
            return;
        }

        //otherwise we can apply the transformation
        int navbarWidth = page.getResources().getDimensionPixelOffset(R.dimen.preview_next_page_content)
                + page.getResources().getDimensionPixelSize(R.dimen.preview_padding_pdf);
        // Every page must contain a PrintPreviewView with this id, or preview is null here. For
        // example, navbarWidth 40 and diff 10 give 50, so position -0.5 shifts by +25 and position
        // 1 by -50.
        int offset = navbarWidth + preview.getMediaSizeDiff();

        if (position < 0) {
            page.setTranslationX(offset * Math.abs(position));
        } else {
            page.setTranslationX(-offset * Math.abs(position));
        }
    }
}
