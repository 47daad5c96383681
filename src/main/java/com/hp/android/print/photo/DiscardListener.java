/*
 * Click listener that closes the crop screen and reports a cancelled result.
 */
package com.hp.android.print.photo;

import android.app.Activity;
import android.view.View;

/**
 * The discard button of the old crop screen: closes it without a result.
 */
final class DiscardListener implements View.OnClickListener {
    private final CropImage cropImage;

    DiscardListener(CropImage cropImage) {
        this.cropImage = cropImage;
    }

    @Override
    public void onClick(View v) {
        // The result must be set before finish so the calling activity sees it as cancelled.
        cropImage.setResult(Activity.RESULT_CANCELED);
        cropImage.finish();
    }
}
