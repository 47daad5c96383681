package com.hp.android.print.preview;

import android.content.Context;
import android.graphics.RectF;
import android.util.Pair;

import com.hp.android.print.utils.MimeType;
import com.hp.android.print.utils.UiUtils;
import com.hp.eprint.printer.data.MediaSize;
import com.hp.eprint.printer.data.OrientationType;

import java.util.Locale;

public class CropUtils {

	/**
	 * Portrait: fill paper is offered only while paper ratio exceeds image ratio by less than
	 * 0.09.
	 */
	private static final double IMG_PAPER_RATIO_DELTA = 0.09;

	/**
	 * returns a RectF that define the coordinates when FillPaper is activated.
	 * 
	 * @param originalDocWidth
	 *          Horizontal size of the image. This depends on the orientation.
	 * @param originalDocHeight
	 *          Vertical size of the image. This depends on the orientation.
	 * @param printedBitmapHeight
	 *          Printed Height size of the image based on aspect ratio.
	 * @param printedBitmapWidth
	 *          Printed Width size of the image based on aspect ratio.
	 * @param orientation
	 *          Portrait or Landscape.
	 * @param mediaSize
	 *          Output paper size.
	 * @param isFullBleedSupported
	 *          Whether borderless printing is available.
	 * @return RectF that define the rectangle coordinates on original image.
	 */
	public static RectF calculateBounds(float originalDocWidth, float originalDocHeight, float printedBitmapHeight,
			float printedBitmapWidth, OrientationType orientation, MediaSize mediaSize, boolean isFullBleedSupported) {
		// Bounds are fractions of the image in 0..1, so the full image is RectF(0, 0, 1, 1).
		float x1, y1, x2, y2;

		RectF bounds;
		float paperRatio = 0;
		float imgRatio = originalDocHeight / originalDocWidth;

		if (isFillPaperPossible(originalDocWidth, originalDocHeight, printedBitmapHeight, printedBitmapWidth,
				orientation)) {
			float bleedClip = 0;
			float clipX = 0;
			float clipY = 0;
			// calculate destination ratio dstHeight/dstWidth
			if (mediaSize.isPhotoSize() && isFullBleedSupported) {
				bleedClip = 0.035f; // crop 3.5% off sides when fill paper is
														// active
				clipX = 0.02f; // make photo crop 2%
				clipY = 0.02f;
			} else if (mediaSize.isPhotoSize() && !isFullBleedSupported) {
				return new RectF(0, 0, 1, 1);
			}

			if (orientation == OrientationType.PORTRAIT) {
				paperRatio = (printedBitmapHeight / printedBitmapWidth) - bleedClip;

			} else {
				paperRatio = (printedBitmapWidth / printedBitmapHeight) + bleedClip;
			}

			// Paper taller than the image trims the sides equally. Example: 1000x1000 image,
			// paperRatio 1.25 gives scale 800 and delta 100, so bounds x run 0.1 to 0.9.
			if (paperRatio > imgRatio) {
				float scale = originalDocHeight / paperRatio;
				float delta = (originalDocWidth - scale) / 2;
				x1 = delta / originalDocWidth;
				y1 = 0 + clipY;

				x2 = (originalDocWidth - delta) / originalDocWidth;
				y2 = 1;
			} else {
				float scale = originalDocWidth * paperRatio;
				float delta = (originalDocHeight - scale) / 2;
				x1 = 0 + clipX;
				y1 = delta / originalDocHeight;

				x2 = 1;
				y2 = (originalDocHeight - delta) / originalDocHeight;
			}
			bounds = new RectF(x1, y1, x2, y2);
		} else {
			bounds = new RectF(0, 0, 1, 1);
		}

		return bounds;

	}

	/**
	 * @param originalDocWidth
	 *          Horizontal size of the image. This depends on the orientation.
	 * @param originalDocHeight
	 *          Vertical size of the image. This depends on the orientation.
	 * @param printedBitmapHeight
	 *          Printed Height size of the image based on aspect ratio.
	 * @param printedBitmapWidth
	 *          Printed Width size of the image based on aspect ratio.
	 * @param orientation
	 *          Portrait or Landscape.
	 * @return True when FillPaper button should be enable
	 */
	public static boolean isFillPaperPossible(float originalDocWidth, float originalDocHeight, float printedBitmapHeight,
			float printedBitmapWidth, OrientationType orientation) {

		// Ratios are height over width in portrait and width over height in landscape; a zero
		// width or height makes the ratio infinite or NaN.
		float paperRatio = printedBitmapHeight / printedBitmapWidth;

		if (orientation == OrientationType.PORTRAIT) {
			float imgRatio = originalDocHeight / originalDocWidth;
			if (paperRatio - imgRatio >= IMG_PAPER_RATIO_DELTA) {
				return false;
			}
		} else {
			float imgRatio = originalDocWidth / originalDocHeight;
			if (paperRatio - imgRatio >= IMG_PAPER_RATIO_DELTA) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Find the orientationType from Document or image size
	 * 
	 * @param width
	 *          , in pixels
	 * @param height
	 *          , in pixels
	 * @return Landscape if his width is greater than his height or Portrait if
	 *         his width is smaller than his height
	 */
	public static OrientationType getOrientationFromSize(int width, int height) {

		OrientationType orientation = null;

		// Returns null when either dimension is below 1; a square image counts as portrait.
		if ((width >= 1) && (height >= 1)) {
			if (width > height) {
				orientation = OrientationType.LANDSCAPE;
			} else {
				orientation = OrientationType.PORTRAIT;
			}
		}

		return orientation;
	}

	/**
	 * Maps a web print mime type to its orientation; returns null for any other
	 * type.
	 */
	public static OrientationType getOrientationFromType(String mimeType) {
		OrientationType orientation = null;

		if (mimeType != null) {
			if (mimeType.equals(MimeType.EPRINT_WEB_LANDSCAPE.toString())) {
				orientation = OrientationType.LANDSCAPE;
			} else if (mimeType.equals(MimeType.EPRINT_WEB_PORTRAIT.toString())) {
				orientation = OrientationType.PORTRAIT;
			}
		}

		return orientation;
	}

	/**
	 * Calculate the output size of web, default width depending of the orientation
	 * 
	 * @param widthPx
	 *          WebPrint width, dpi is 100
	 * @param heightPx
	 *          WebPrint height, dpi is 100
	 * @param mediaSize
	 *          Output
	 * @param orientation
	 *          Can be defined by WebOrientationType or also ImageOrientationType
	 */
	public static Pair<Float, Float> calculateWebPrintedSize(int widthPx, int heightPx, MediaSize mediaSize,
			OrientationType orientation) {
		float heightInc = 0;
		float widthInc = 0;
		float height = 0;
		float width = 0;

		// Web pages are taken at 100 dpi and scaled against the locale's reference paper, Letter
		// for the US locale and A4 otherwise, less a 0.5 width or 0.4 height padding. Only the
		// scrolling dimension is derived; the other is the media dimension itself.
		if (orientation == OrientationType.LANDSCAPE) {
			height = mediaSize.getHeight();

			// Padding adjust
			widthInc = (float) widthPx / 100f;
			if (Locale.getDefault().equals(Locale.US)) {
				widthInc /= (MediaSize.LETTER.getWidth() - 0.5f);
			} else {
				widthInc /= (MediaSize.A4.getWidth() - 0.5f);
			}

			width = (mediaSize.getWidth() - 0.5f) * widthInc;
		} else {
			width = mediaSize.getWidth();
			// Padding adjust
			heightInc = (float) heightPx / 100f;
			if (Locale.getDefault().equals(Locale.US)) {
				heightInc /= (MediaSize.LETTER.getHeight() - 0.4f);
			} else {
				heightInc /= (MediaSize.A4.getHeight() - 0.4f);
			}
			height = (mediaSize.getHeight() - 0.4f) * heightInc;
		}

		return new Pair<Float, Float>(width, height);
	}

	/**
	 * Adjust the output size of web.
	 * 
	 * @param widthPx
	 *          WebPrint width, dpi is 100
	 * @param heightPx
	 *          WebPrint height, dpi is 100
	 * @param orientation
	 *          Can be defined by WebOrientationType or also ImageOrientationType
	 */
	public static Pair<Float, Float> calculateFittedPrintedSize(int widthPx, int heightPx,
			Pair<Float, Float> printedSize, OrientationType orientation) {
		float width = printedSize.first;
		float height = printedSize.second;

		// Each dimension only shrinks, so the fitted size never exceeds printedSize.
		if (orientation == OrientationType.LANDSCAPE) {
			float auxWidth;
			float auxHeight;

			auxHeight = widthPx * width / heightPx;
			if (auxHeight < height) {
				height = auxHeight;
			}
			auxWidth = heightPx * height / widthPx;
			if (auxWidth < width) {
				width = auxWidth;
			}
		} else {
			float auxWidth;
			float auxHeight;

			auxWidth = widthPx * height / heightPx;
			if (auxWidth < width) {
				width = auxWidth;
			}
			auxHeight = heightPx * width / widthPx;
			if (auxHeight < height) {
				height = auxHeight;
			}
		}

		return new Pair<Float, Float>(width, height);
	}

	/**
	 * Reduce the image size in Web (add margins)
	 */
	public static Pair<Float, Float> addPrintedSizeMargins(MediaSize mediaSize, Pair<Float, Float> printedSize,
			float originalImageWidth, float originalImageHeight, OrientationType orientation) {
		float width = printedSize.first;
		float height = printedSize.second;

		// Width loses a fixed 0.25, or twice the paper/image ratio difference when that is larger;
		// height always loses 0.4.
		float widthRef = (width - 0.25f);
		float heightRef = (height - 0.4f);

		float paperRatio = height / width;
		float imgRatio;

		if (orientation == OrientationType.PORTRAIT) {
			imgRatio = originalImageHeight / originalImageWidth;
		} else {
			imgRatio = originalImageWidth / originalImageHeight;
		}

		float widthAux = width - 2 * Math.abs(paperRatio - imgRatio);
		if (widthAux < widthRef) {
			widthRef = widthAux;
		}

		return new Pair<Float, Float>(widthRef, heightRef);
	}

	/**
	 * Returns the longer screen side whatever the device orientation; media is not used.
	 */
	public static float calculateWebSliceHeight(Context context, MediaSize media) {
		float previewSliceHeight;

		if (UiUtils.getScreenHeight(context) > UiUtils.getScreenWidth(context)) {
			previewSliceHeight = UiUtils.getScreenHeight(context);
		} else {
			previewSliceHeight = UiUtils.getScreenWidth(context);
		}

		return previewSliceHeight;
	}

}
