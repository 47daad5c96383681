/*
 * Scales the edited image against the page size in three modes: fit inside the page, fill the
 * page, or original size. Each action starts the page screen on first use, then posts its work to
 * the page image view so the page rect's layout size is read after layout. Each mode starts from
 * the item's cropped image when there is one, so repeated scaling does not compound. execute saves
 * the result and records it as the item's edited image.
 */
package com.hp.android.print.cropimage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.View;

import com.hp.android.print.preview.WhiteCanvas;


public class ScaleImageManager extends ImageEdition {

    private final String SCALE_PREFIX = "scale_";

    public ScaleImageManager(Fragment fragment, Activity activity, View view) {
        super(fragment, activity, view);
    }

    public void start() {
        this.mHasStarted = true;
        mPageBorders.setVisibility(View.VISIBLE);
        photoEditContainer.setDisplayedChild(3);
        mPageImageView.post(new Runnable() {
            @Override
            public void run() {
                setupPageSize();
                mPageImageView.invalidate();
            }
        });
    }

    public void fitToPage() {
        if (!this.mHasStarted) {
            start();
        }
        // Posted to the same view as start's runnable, so it runs after the page has been sized.
        mPageImageView.post(new Runnable() {
            @Override
            public void run() {
                if (mLastEditedItem.getCroppedImage() != null) {
                    mEditedBitmap = mLastEditedItem.getCroppedImage();
                }
                resetMove();
                int width = mPageRect.getLayoutParams().width;
                int height = mPageRect.getLayoutParams().height;
                Rect page = new Rect(0, 0, width, height);
                mEditedBitmap = Util.fitToPage(mEditedBitmap, page);
                mPageImageView.setImageBitmap(mEditedBitmap);
            }
        });

    }

    public void fillPage() {
        if (!this.mHasStarted) {
            start();
        }
        mPageImageView.post(new Runnable() {
            @Override
            public void run() {
                if (mLastEditedItem.getCroppedImage() != null) {
                    mEditedBitmap = mLastEditedItem.getCroppedImage();
                }
                resetMove();
                int pageWidth = mPageRect.getLayoutParams().width;
                int pageHeight = mPageRect.getLayoutParams().height;

                Rect page = new Rect(0, 0, pageWidth, pageHeight);
                // The two ints are multiplied and divided before conversion to float, so each
                // candidate size is truncated. The larger share of page size picks the covering
                // size. Example: a 400x600 page and a 1000x500 bitmap give propHeight 83.3 and
                // propWidth 250, so the result is 1200x600, covering the page.
                float imgHeight = page.width() * mEditedBitmap.getHeight() / mEditedBitmap.getWidth();
                float imgWidth = page.height() * mEditedBitmap.getWidth() / mEditedBitmap.getHeight();
                double propHeight = (100f/page.height()) * mEditedBitmap.getHeight();
                double propWidth = (100f/page.width()) * mEditedBitmap.getWidth();
                if (propHeight > propWidth) {
                    imgWidth = (imgHeight * mEditedBitmap.getWidth()) / mEditedBitmap.getHeight();
                } else {
                    imgHeight = (imgWidth * mEditedBitmap.getHeight()) / mEditedBitmap.getWidth();
                }

                // A local variable holds the bitmap while it is drawn into and assigned to the
                // field.
                Bitmap scaled = Bitmap.createBitmap(Math.round(imgWidth), Math.round(imgHeight), Bitmap.Config.RGB_565);

                Canvas canvas = new WhiteCanvas(scaled);
                // A null source rect draws the whole bitmap stretched to the clip bounds, which
                // span the new bitmap.
                canvas.drawBitmap(mEditedBitmap, null, canvas.getClipBounds(), null);

                mEditedBitmap = scaled;
                mPageImageView.setImageBitmap(mEditedBitmap);
            }
        });
    }

    public void setOriginal() {
        if (!this.mHasStarted) {
            start();
        }
        mPageImageView.post(new Runnable() {
            @Override
            public void run() {
                // Clearing the edited image leaves the item holding only its cropped or original
                // form.
                mLastEditedItem.setEditedImage(null);
                if (mLastEditedItem.getCroppedImage() != null) {
                    mEditedBitmap = mLastEditedItem.getCroppedImage();
                } else {
                    mEditedBitmap = mBitmap;
                }
                int pageWidth = mPageRect.getLayoutParams().width;
                int pageHeight = mPageRect.getLayoutParams().height;
                // An image larger than the page in either dimension is handed to fitToPage, which
                // posts its own runnable.
                if (mEditedBitmap.getWidth() > pageWidth || mEditedBitmap.getHeight() > pageHeight) {
                    fitToPage();
                } else {
                    resetMove();
                    mPageImageView.setImageBitmap(mEditedBitmap);
                }
            }
        });
    }

    public void execute() {
        // Unlike the move and rotate steps, this saves without reading the page rect first.
        String outputFilePath = saveOutput(mEditedBitmap);
        mLastEditedItem.setEditedImage(mEditedBitmap);
        mIntent.putExtra(MoveImageManager.file_cropped_path_key, outputFilePath);
    }

    @Override
    protected String getSavedFilePrefix() {
        return SCALE_PREFIX;
    }
}
