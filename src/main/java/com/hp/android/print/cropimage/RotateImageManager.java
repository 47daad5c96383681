/*
 * Rotates and flips the edited image. Each action starts the page screen on first use through
 * mHasStarted. It applies the same transform to mEditedBitmap and to the item's cropped and edited
 * images when present, records the action's value on the item and redisplays the bitmap.
 * executeRotate saves the current bitmap and puts its path in the shared intent.
 */
package com.hp.android.print.cropimage;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

public class RotateImageManager extends ImageEdition {

    public RotateImageManager(Fragment fragment, Activity activity, View view) {
        super(fragment, activity, view);
    }

    private static final String ROTATE_PREFIX = "rotate_";
    /**
     * RIGHT rotates by +90 and LEFT by -90.
     */
    private static final int DEGREES = 90;

    public void reloadCroppedImage(){
        mPageImageView.setImageBitmap(mEditedBitmap);
        mPageImageView.invalidate();
    }

    public void startRotate() {
        this.mHasStarted = true;
        photoEditContainer.setDisplayedChild(3);
        mPageBorders.setVisibility(View.VISIBLE);
        mPageImageView.post(new Runnable() {
            @Override
            public void run() {
                setupPageSize();
                mPageImageView.invalidate();
            }
        });
        // Shows the bitmap at once, while the posted page sizing runs later after layout.
        reloadCroppedImage();
    }

    public void rotate(RotateActions degrees){
        if(!mHasStarted){
            startRotate();
        }

        // The cropped and edited images are transformed too, so later scale or crop steps that
        // start from them match the rotated view.
        mEditedBitmap = Util.rotateImage(mEditedBitmap, degrees.getValue());
        mLastEditedItem.addRotateAction(degrees.getValue());
        if(mLastEditedItem.getCroppedImage() != null){
            mLastEditedItem.setCroppedImage(Util.rotateImage(mLastEditedItem.getCroppedImage(), degrees.getValue()));
        }
        if(mLastEditedItem.getEditedImage() != null){
            mLastEditedItem.setEditedImage(Util.rotateImage(mLastEditedItem.getEditedImage(), degrees.getValue()));
        }
        reloadCroppedImage();
    }

    public void flip(RotateActions dir){
        if(!mHasStarted){
            startRotate();
        }

        if(dir == RotateActions.FLIP_H) {
            mEditedBitmap = Util.flipHorizontally(mEditedBitmap);
            if(mLastEditedItem.getCroppedImage() != null) {
                mLastEditedItem.setCroppedImage(Util.flipHorizontally(mLastEditedItem.getCroppedImage()));
            }
            if(mLastEditedItem.getEditedImage() != null) {
                mLastEditedItem.setEditedImage(Util.flipHorizontally(mLastEditedItem.getEditedImage()));
            }
        }else if(dir == RotateActions.FLIP_V) {
            mEditedBitmap = Util.flipVertically(mEditedBitmap);
            if (mLastEditedItem.getCroppedImage() != null) {
                mLastEditedItem.setCroppedImage(Util.flipVertically(mLastEditedItem.getCroppedImage()));
            }
            if(mLastEditedItem.getEditedImage() != null) {
                mLastEditedItem.setEditedImage(Util.flipVertically(mLastEditedItem.getEditedImage()));
            }
        }
        // Flips are recorded as 1 or 2 and rotations as ±90 in the same action list, so their
        // values tell the kinds apart.
        mLastEditedItem.addRotateAction(dir.getValue());
        reloadCroppedImage();
    }

    public void executeRotate(){
        ViewGroup.LayoutParams params = mPageRect.getLayoutParams();
        getPageRect(params);
        String outputFilePath = saveOutput(mEditedBitmap);
        mIntent.putExtra(MoveImageManager.file_cropped_path_key, outputFilePath);
    }

    @Override
    protected String getSavedFilePrefix() {
        return ROTATE_PREFIX;
    }

    public static enum RotateActions {
        FLIP_H(1),
        FLIP_V(2),
        RIGHT(DEGREES),
        LEFT(-DEGREES);

        // Creating an enum constructor for enumerable fields
        private RotateActions(final int value) {
            mVl = value;
        }

        private final int mVl;

        public int getValue() {
            return mVl;
        }
    }

}
