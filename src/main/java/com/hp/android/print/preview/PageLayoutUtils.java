package com.hp.android.print.preview;

import android.content.Context;
import android.graphics.RectF;
import android.util.Pair;

import com.hp.android.print.utils.DialogUtils;
import com.hp.eprint.options.Orientation;
import com.hp.eprint.options.PaperSize;

public class PageLayoutUtils {

    /**
     * One-sided limit on how far the media ratio may exceed the image ratio before cropping is
     * skipped.
     */
    private static final double ASPECT_TOLERANCE = 0.09;

    /**
     * Returns the larger of screen height and width; paperSize does not affect the result.
     */
    public static float getLargerScreenDimension(Context context, PaperSize paperSize) {
        return (DialogUtils.getDisplayHeight(context) > DialogUtils.getDisplayWidth(context)
                ? (float) DialogUtils.getDisplayHeight(context) : DialogUtils.getDisplayWidth(context));
    }

    /**
     * Given the current media and image sizes, calculate the RectF that represents the bounds
     * of the image to be printed, in coordinates normalized to the image size.
     *
     * @param imageWidth  the width of the image.
     * @param imageHeight the height of the image.
     * @param scaledWidth the width of the media on which the image will be printed.
     *                    This is the width of the media in portrait mode regardless of its orientation.
     * @param scaledHeight the height of the media on which the image will be printed.
     *                    This is the height of the media in portrait mode regardless of it orientation.
     * @return the crop RectF in normalized coordinates.
     */
    public static RectF computeCropArea(float imageWidth, float imageHeight, float scaledWidth,
                                        float scaledHeight, Orientation orientation, PaperSize paperSize,
                                        boolean isBorderless) {

        // Normalize all our measures to the image width
        final float imageRatio = imageHeight / imageWidth;

        // A mismatch beyond the tolerance returns the whole image uncropped.
        if (!isAspectWithinTolerance(imageWidth, imageHeight, scaledWidth, scaledHeight, orientation)) {
            return new RectF(0f, 0f, 1f, 1f);
        }

        // initialize the scaledImage coordinates to image orientation
        float top = 0.02f;
        // Only one pair of edges is recomputed below; the other keeps its starting value, so a
        // borderless crop keeps 0.02 on the untouched edge.
        float left = 0f;
        float right = 1f;
        float bottom = 1f;
        float cutOffTop;

        final boolean supportsBorderless = paperSize.supportsBorderless();
        if (supportsBorderless && isBorderless) {
            final float BORDERLESS_BLEED_HORZ = 0.02f;
            final float BORDERLESS_BLEED_VERT = 0.035f;
            left = BORDERLESS_BLEED_HORZ;
            cutOffTop = BORDERLESS_BLEED_VERT;
        } else if (supportsBorderless && !isBorderless) {
            // Paper that supports borderless but is printed with borders is not cropped.
            return new RectF(0f, 0f, 1f, 1f);
        } else {
            top = 0f;
            cutOffTop = 0f;
        }

        // Calculate the aspect ratio of the scaledImage we are printing on,
        // depending on the orientation
        float mediaRatio;
        // Example: landscape, scaled 4x6, image 1000x800: mediaRatio 1.5 > 0.8, cutoff (1000 -
        // 800/1.5)/2 = 233.3, so left 0.233, right 0.767.
        if (orientation == Orientation.PORTRAIT) {
            mediaRatio = scaledWidth / scaledHeight - cutOffTop;
        } else {
            mediaRatio = scaledHeight / scaledWidth + cutOffTop;
        }

        //adjust the image to cut off any of its overhang based on the scaledWidth and scaledHeight of the realized image.

        if (mediaRatio > imageRatio) {
            //this means the image is too wide.  Chop the left and right.
            final float verticalCutOff = (imageWidth - (imageHeight / mediaRatio)) / 2.0f;
            left = verticalCutOff / imageWidth;
            right = (imageWidth - verticalCutOff) / imageWidth;
        } else {
            //this means the image is too tall.  Chop the top and bottom.
            final float horizontalCutOff = (imageHeight - (imageWidth * mediaRatio)) / 2.0f;
            bottom = (imageHeight - horizontalCutOff) / imageHeight;
            top = horizontalCutOff / imageHeight;
        }

        return new RectF(left, top, right, bottom);
    }

    /**
     * makes sure the pair of scaled height and width fit into the page.
     *
     * @param paperWidht  this is the paper's actual width not intended for scaling and make sure the the scaled pair don't exceed this width
     * @param paperHeight this is the paper's actual height not intended for scaling
     * @param scaledPair  this is the pair containing the currently possible scaled width and height
     * @param orientation this can be Orientation.LANDSCAPE or Orientation.PORTRAIT and is key to determine how to properly scale the scaledPair such that it fits in the screen.
     * @return this is the scaledPair that has been readjusted to fit within the screen.
     */
    public static Pair<Float, Float> fitPairToOrientation(int paperWidht, int paperHeight, Pair<Float, Float>scaledPair, Orientation orientation) {
        // Only shrinks, never grows, so the pair matches the paper ratio. Portrait example: paper
        // 4x6, pair (500, 600): width 4*600/6 = 400, height 6*400/4 = 600 stays, result (400,
        // 600). Landscape uses the swapped ratio.
        float width = scaledPair.first;
        float height = scaledPair.second;
        if (orientation == Orientation.LANDSCAPE) {
            float landScapeHeight = (paperWidht * width / paperHeight);
            if (landScapeHeight < height) {
                height = landScapeHeight;
            }
            float landscapeWidth = (paperHeight * height / paperWidht);
            if (landscapeWidth < width) {
                width = landscapeWidth;
            }
        } else {
            float portraitWidth = (paperWidht * height / paperHeight);
            if (portraitWidth < width) {
                width = portraitWidth;
            }
            float portraitHeight = (paperHeight * width / paperWidht);
            if (portraitHeight < height) {
                height = portraitHeight;
            }
        }
        return new Pair<>(width, height);
    }

    /**
     * Reduces the scaledPair's width by 0.25 and its height by 0.4
     * to account for the padding of the entire screen before fitPairToOrientation() is used.
     *
     * @param scaledPair this is the Pair to be downsized before using it for fit to page.
     * @return the adjusted scaledPair with the width and height reduced by a fixed amount.
     */
    public static Pair<Float, Float> insetPair(Pair<Float, Float> scaledPair) {
        Float width = scaledPair.first;
        Float height = scaledPair.second;
        final float HORIZONTAL_INSET = 0.25F;
        final float VERTICAL_INSET = 0.4F;
        // Absolute subtraction, not proportional: (5.0, 7.0) becomes (4.75, 6.6).
        width = width - HORIZONTAL_INSET;
        height = height - VERTICAL_INSET;
        return new Pair<>(width, height);

    }

    public static Orientation getOrientation(int width, int height) {
        // Null for a non-positive dimension; a square counts as PORTRAIT.
        return (width < 1 || height < 1) ? null : ((width > height) ? Orientation.LANDSCAPE : Orientation.PORTRAIT);
    }

    /**
     * Calculate if the printed aspect ratio of the target would be within
     * the tolerance specified of the photo
     * @return true unless the target aspect ratio exceeds the image aspect ratio by the tolerance or more
     */
    public static boolean isAspectWithinTolerance(float imageWidth, float imageHeight, float scaledWidth,
                                                  float scaledHeight, Orientation orientation) {
            // Example: portrait scaled 4x4 (ratio 1), image 1000x800 (h/w 0.8): difference 0.2 ≥
            // 0.09, so false.
            float scaledRatio = scaledWidth/scaledHeight;
        return (orientation == Orientation.PORTRAIT) ? (!(scaledRatio - (imageHeight / imageWidth) >= ASPECT_TOLERANCE))
                : !(scaledRatio - (imageWidth / imageHeight) >= ASPECT_TOLERANCE);

        }
    }
