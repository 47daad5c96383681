/*
 * Click listener that saves the crop by passing its screen to CropImage.onSaveClicked.
 */
package com.hp.android.print.photo;

import android.view.View;

/**
 * The save button of the old crop screen: returns the chosen box.
 */
final class SaveListener implements View.OnClickListener {
    private final CropImage cropImage;

    SaveListener(CropImage cropImage) {
        this.cropImage = cropImage;
    }

    @Override
    public void onClick(View v) {
        CropImage.onSaveClicked(cropImage);
    }
}
