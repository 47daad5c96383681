/*
 * Runs the crop step of the image editor. startImageEdition shows the crop screen, sizes the crop
 * image view to fit the container while keeping the bitmap's aspect ratio, and then places one
 * HighlightView crop box. The box comes from the last saved crop rect in free mode, or from the
 * chosen media size's ratio. executeCrop maps the box from view coordinates back to bitmap pixels
 * and copies that region into a new bitmap. It then saves the bitmap, stores it on the last edited
 * item and puts the file path into the shared intent. The margins set by setHighlight are added to
 * the stored rect on entry and subtracted on exit, so the stored rect is always margin-free.
 */
package com.hp.android.print.cropimage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.hp.android.print.R;
import com.hp.android.print.utils.UiUtils;
import com.hp.eprint.printer.data.MediaSize;
import com.hp.eprint.views.CustomHorizontalScrollView;

public class ImageEditionManager extends ImageEdition {

    private static final String TAG = ImageEditionManager.class.getName();
    private static final String file_name_prefix = "crop_";
    private RectF cropRect;
    private Rect imageRect;
    private HighlightView mCrop;
    /**
     * CUSTOM means free-hand cropping; it and the aspect-ratio lock change only when
     * startImageEdition receives a non-CUSTOM size, so a later CUSTOM call keeps the earlier
     * values.
     */
    private MediaSize mMediaCropSize = MediaSize.CUSTOM;
    private Boolean mMaintainAspectRatio = false;

    /**
     * Set by calculateImageMargins and read by getCropRect, setHighlight and executeCrop, so they
     * must not change between placing the highlight and executing the crop.
     */
    private int marginY = 0;
    private int marginX = 0;

    private RectF minResolution = new RectF(0, 0, 150, 150);

    public ImageEditionManager(Fragment frag, Activity ac, View view) {
        super(frag, ac, view);
    }

    public void startImageEdition(MediaSize mediaCropSize) {
        // A fixed media size locks the highlight's aspect ratio; CUSTOM leaves the user free to
        // drag any shape.
        if (mediaCropSize != MediaSize.CUSTOM) {
            mMaintainAspectRatio = true;
            mMediaCropSize = mediaCropSize;
        }
        startImageEdition();
    }

    public void startImageEdition() {
        photoEditContainer.setDisplayedChild(2);
        CustomHorizontalScrollView horizontalScroll = (CustomHorizontalScrollView) mActivity.findViewById(R.id.home_screen_hsv_scroll_main);
        // resizeImageView must run before setHighlight, because setHighlight reads the layout
        // params width and height that resizeImageView writes.
        mCropImageView.setImageBitmapResetBase(mBitmap, true);
        mCropImageView.setHorizontalScrollView(horizontalScroll);
        resizeImageView();
        setHighlight();
    }

    /**
     * This method will resize the ImageView to fit the device given aspect ratio
     */
    private void resizeImageView() {
        int originalWidth = mBitmap.getWidth();
        int originalHeight = mBitmap.getHeight();
        final int maxWidth = (int) mActivity.getResources().getDimension(R.dimen.photo_edit_container_width);
        final int maxHeight = (int) mActivity.getResources().getDimension(R.dimen.photo_edit_container_height);
        double ratio;
        int width = maxWidth;
        int height = maxHeight;
        // The longer side takes the container maximum and the other side is divided by the ratio,
        // e.g. a 2000x1000 bitmap with a 600x800 maximum gives ratio 2.0 and a 600x300 view, while
        // 1000x2000 gives 400x800.
        if (originalWidth > originalHeight) {
            ratio = (double) originalWidth / originalHeight;
            width = maxWidth;
            height = (int) (width / ratio);
        } else if (originalWidth < originalHeight) {
            ratio = (double) originalHeight / originalWidth;
            height = maxHeight;
            width = (int) (height / ratio);
        } else {
            // A square bitmap takes the smaller of the two maximum dimensions for both sides.
            if (width < height) {
                height = width;
            } else {
                width = height;
            }
        }
        ViewGroup.LayoutParams params = mCropImageView.getLayoutParams();
        params.width = width;
        params.height = height;
        mCropImageView.setLayoutParams(params);
    }

    /**
     * This method will set the highlight object to the desired width according to the aspect ratio required
     */

    private void setHighlight() {
        Matrix mImageMatrix = mCropImageView.getMatrix();
        HighlightView hv = new HighlightView(mCropImageView);
        int width = mCropImageView.getLayoutParams().width;
        int height = mCropImageView.getLayoutParams().height;
        // Margins must be computed first, because getCropRect and imageRect both depend on them.
        calculateImageMargins(width, height);
        this.cropRect = getCropRect(hv, width, height);
        // imageRect is the view area inset by the margins, and executeCrop later uses its size to
        // scale back to bitmap pixels.
        this.imageRect = new Rect(marginX, marginY, width - marginX, height - marginY);
        hv.setup(mImageMatrix, this.imageRect, this.cropRect, minResolution, false, mMaintainAspectRatio);
        // Clearing first leaves exactly one highlight, so the size check below holds and mCrop
        // refers to the new box.
        mCropImageView.mHighlightViews.clear();  // Clear the existing highlight
        mCropImageView.add(hv);

        if (mCropImageView.mHighlightViews.size() == 1) {
            mCrop = mCropImageView.mHighlightViews.get(0);
            mCrop.setFocused(true);
        }
        mCropImageView.invalidate();

    }

    private RectF getCropRect(HighlightView hv, int width, int height) {
        // A saved rect is reused only in free mode; it was stored without margins by executeCrop,
        // so the margins are added back here.
        if (mMediaCropSize == MediaSize.CUSTOM && mLastEditedItem != null && mLastEditedItem.hasCropRect()) {
            this.cropRect = new RectF(mLastEditedItem.getCropRect());
            cropRect.left += (float) marginX;
            cropRect.top += (float) marginY;
            cropRect.right += (float) marginX;
            cropRect.bottom += (float) marginY;

        } else {
            float ratio = getAspectRatio(mMediaCropSize, width, height);
            hv.setAspectRatio(ratio);
            int cropWidth;
            int cropHeight = height;
            int cropMarginX;
            int cropMarginY = 0;
            // cropWidth and cropHeight end up as right and bottom coordinates, not sizes. Example
            // with a 600x300 view, marginX 40, marginY 20 and ratio 1.5: height 280, width 186,
            // cropMarginX (600-80-186)/2=167, right 40+167+186=393, giving the rect
            // (207,20,393,280).
            if (mMediaCropSize != MediaSize.CUSTOM) {
                cropHeight = cropHeight - this.marginY;
                cropWidth = (int) (cropHeight / ratio);
                cropMarginX = (width - (marginX * 2) - cropWidth) / 2;
                cropWidth = marginX + cropMarginX + cropWidth;
                // When the right edge would pass the view width, the box is fitted to the width
                // instead and centred vertically.
                if (cropWidth > width) {
                    cropMarginX = 0;
                    cropWidth = width - marginX;
                    cropHeight = (int) (cropWidth * ratio);
                    cropMarginY = (height - (marginY * 2) - cropHeight) / 2;
                    cropHeight = marginY + cropMarginY + cropHeight;
                }
                //left,top,right,bottom
                this.cropRect = new RectF(marginX + cropMarginX, marginY + cropMarginY, cropWidth, cropHeight);
            } else {
                //Crop free hand
                this.cropRect = new RectF(marginX, marginY, width - marginX, height - marginY);
            }
        }
        return this.cropRect;
    }

    private float getAspectRatio(MediaSize mediaCropSize, int width, int height) {
        // The default branch divides two ints, so the result is truncated, e.g. 600/300 gives 2
        // but 500/300 gives 1.
        Boolean isLandscape = width > height;
        float ratio = 0;
        switch (mediaCropSize) {
            case SIZE_5x7:
                if (isLandscape) {
                    ratio = MediaSize.SIZE_5x7.getWidth() / MediaSize.SIZE_5x7.getHeight();
                } else {
                    ratio = MediaSize.SIZE_5x7.getHeight() / MediaSize.SIZE_5x7.getWidth();
                }
                break;
            case SIZE_4x6:
                if (isLandscape) {
                    ratio = MediaSize.SIZE_4x6.getWidth() / MediaSize.SIZE_4x6.getHeight();
                } else {
                    ratio = MediaSize.SIZE_4x6.getHeight() / MediaSize.SIZE_4x6.getWidth();
                }
                break;
            case SIZE_3x5:
                if (isLandscape) {
                    ratio = MediaSize.SIZE_3x5.getWidth() / MediaSize.SIZE_3x5.getHeight();
                } else {
                    ratio = MediaSize.SIZE_3x5.getHeight() / MediaSize.SIZE_3x5.getWidth();
                }
                break;
            default:
                if (isLandscape) {
                    ratio = width / height;
                } else {
                    ratio = height / width;
                }
        }
        return ratio;
    }

    /**
     * Calculate margins to apply to the image to avoid the movement and resize of the selection border,
     * we use a margin of 10dp and depending on the image orientation we calculate the margin
     *
     * @param width
     * @param height
     */
    private void calculateImageMargins(int width, int height) {
        // 10dp in pixels goes to the shorter side and is scaled by the aspect ratio for the longer
        // side. For example, a 600x300 view with a 20px margin gives marginY 20 and marginX 40,
        // and a square view gives equal margins.
        int margin = UiUtils.getPixelsFromDp(mActivity, 10);
        final float scale;
        if (width > height) {
            scale = (float) width / (float) height;
            this.marginY = margin;
            this.marginX = (int) (margin * scale);
        } else {
            scale = (float) height / (float) width;
            this.marginX = margin;
            this.marginY = (int) (margin * scale);
        }
    }

    public void executeCrop() {
        // mCrop is set only by setHighlight, so startImageEdition must run first. Subtracting the
        // margins makes the rect relative to imageRect's origin.
        Rect crop_rect_actual = this.mCrop.getCropRect();

        crop_rect_actual.left = crop_rect_actual.left - this.marginX;
        crop_rect_actual.top = crop_rect_actual.top - this.marginY;
        crop_rect_actual.right = crop_rect_actual.right - this.marginX;
        crop_rect_actual.bottom = crop_rect_actual.bottom - this.marginY;

        // Multiplication comes before integer division to keep precision. For example, an
        // imageRect width of 520 and a bitmap width of 2000 turn a 260px crop width into 1000
        // pixels.
        int width_original_scaled = crop_rect_actual.width() * mBitmap.getWidth() / imageRect.width();
        int height_original_scaled = crop_rect_actual.height() * mBitmap.getHeight() / imageRect.height();
        int top_original_scaled = crop_rect_actual.top * mBitmap.getHeight() / imageRect.height();
        int left_original_scaled = crop_rect_actual.left * mBitmap.getWidth() / imageRect.width();
        Rect crop_rect_original_scaled = new Rect(left_original_scaled, top_original_scaled, width_original_scaled + left_original_scaled, height_original_scaled + top_original_scaled);
        // The destination starts at the origin of the new bitmap, so the source region fills it
        // exactly.
        RectF crop_rect_original_scaled_F = new RectF(0, 0, width_original_scaled, height_original_scaled);
        mEditedBitmap = Bitmap.createBitmap(width_original_scaled, height_original_scaled, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(mEditedBitmap);
        canvas.drawBitmap(mBitmap, crop_rect_original_scaled, crop_rect_original_scaled_F, null);
        String outputFilePath = saveEdition();

        mLastEditedItem.setCroppedImage(mEditedBitmap);
        mLastEditedItem.setEditedImage(mEditedBitmap);
        mIntent.putExtra(MoveImageManager.file_cropped_path_key, outputFilePath);
        // Stores the margin-free view rect, which getCropRect restores with margins added on the
        // next free-mode crop.
        saveIntent(outputFilePath, crop_rect_actual);
        resetMove();
    }

    private void saveIntent(String outputFilePath, Rect cropRectActual) {
        mLastEditedItem.setCropRect(cropRectActual);
    }

    @Override
    protected String getSavedFilePrefix() {
        return file_name_prefix;
    }
}
