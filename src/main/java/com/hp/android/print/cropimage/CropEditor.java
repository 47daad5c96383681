/*
 * Drives the crop step: it switches the flipper to the crop page, sizes the crop view to the
 * original bitmap's proportions within a fixed container, and places one HighlightView whose
 * rectangle the user drags. Crop coordinates live in the crop view's pixel space, shifted by a
 * padding margin. cropAndSave removes that padding, scales the rectangle to original-bitmap
 * pixels, draws that part into a new bitmap and stores the rectangles and resulting images on the
 * edition. setPaperSize picks whether the crop keeps a paper aspect ratio and rebuilds the crop
 * view, so it must follow setEdition, which loads the bitmaps, and come before cropAndSave, which
 * reads the highlight and bounds it creates.
 */
package com.hp.android.print.cropimage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.hp.android.print.R;
import com.hp.android.print.utils.DisplayUtils;
import com.hp.eprint.options.Orientation;
import com.hp.eprint.options.PaperSize;
import com.hp.eprint.views.CustomHorizontalScrollView;

import java.io.IOException;

public class CropEditor extends BaseCropEditor {

	/**
	 * Paper whose aspect the crop window follows; CUSTOM means a free-form crop.
	 */
	private PaperSize cropPaperSize = PaperSize.CUSTOM;
	/**
	 * cropRect is the last computed starting rectangle in padded view space; defaultCropRect is
	 * handed to the highlight as its maximum rectangle.
	 */
	private RectF cropRect, defaultCropRect;
	/**
	 * Padded area of the crop view that the highlight may cover; its size is also the divisor when
	 * mapping the crop to bitmap pixels.
	 */
	private Rect cropBounds;
	private Boolean fixedAspect = false;
	private HighlightView highlight;
	/**
	 * Margins written by setPadding around the image inside the crop view.
	 */
	private int paddingY = 0;
	private int paddingX = 0;

	public CropEditor(PaperSize paperSize, View view) {
		super(paperSize, view);
		this.defaultCropRect = new RectF(0, 0, 150, 150);
	}

	/**
	 * For the four photo sizes the ratio is the paper's width over height for a wider-than-tall
	 * image and height over width otherwise; every other size, CUSTOM included, gives imageHeight
	 * / imageWidth, so 300x200 yields about 0.667.
	 */
	private float aspectRatioFor(PaperSize paperSize, float imageWidth,
			float imageHeight) {
		float aspectRatio = 0;
		Boolean isLandscape = imageWidth > imageHeight;

		switch (paperSize) {
		case SIZE_5x7:
			aspectRatio = (isLandscape) ? PaperSize.SIZE_5x7.getWidth()
					/ PaperSize.SIZE_5x7.getHeight() : PaperSize.SIZE_5x7.getHeight()
					/ PaperSize.SIZE_5x7.getWidth();
			break;
		case SIZE_4x6:
			aspectRatio = (isLandscape) ? PaperSize.SIZE_4x6.getWidth()
					/ PaperSize.SIZE_4x6.getHeight() : PaperSize.SIZE_4x6.getHeight()
					/ PaperSize.SIZE_4x6.getWidth();
			break;
		case SIZE_3_5x5:
			aspectRatio = (isLandscape) ? PaperSize.SIZE_3_5x5.getWidth()
					/ PaperSize.SIZE_3_5x5.getHeight() : PaperSize.SIZE_3_5x5.getHeight()
					/ PaperSize.SIZE_3_5x5.getWidth();
			break;
		case SIZE_3x5:
			aspectRatio = (isLandscape) ? PaperSize.SIZE_3x5.getWidth()
					/ PaperSize.SIZE_3x5.getHeight() : PaperSize.SIZE_3x5.getHeight()
					/ PaperSize.SIZE_3x5.getWidth();
			break;
		default:
			aspectRatio = imageHeight / imageWidth;
		}
		return aspectRatio;
	}

	/**
	 * With CUSTOM paper and a saved crop, that rectangle is reused, shifted back into padded
	 * space. Otherwise the highlight gets the paper's aspect, and a fixed paper size gets the
	 * largest centred rectangle of that aspect inside the padding, while CUSTOM gets the whole
	 * padded area.
	 */
	private RectF computeCropRect(HighlightView highlight, int imgW, int imgH) {
		float aspect = 0;

		if (cropPaperSize == PaperSize.CUSTOM && this.edition != null && this.edition.hasCropRect()) { // No aspect ratio.
			this.cropRect = new RectF(this.edition.getCropRect());
			// The saved rectangle is stored without padding, because cropAndSave subtracts it, so
			// the padding is added back here.
			this.cropRect.left += paddingX;
			this.cropRect.top += paddingY;
			this.cropRect.right += paddingX;
			this.cropRect.bottom += paddingY;
		} else {
			aspect = aspectRatioFor(cropPaperSize, imgW, imgH);
			float imageAspect = aspectRatioFor(PaperSize.CUSTOM, imgW, imgH); // Do not depend on fixed.
			highlight.setAspectRatio(aspect);

			if (cropPaperSize != PaperSize.CUSTOM) {
				int height, width, x, y;
				// Worked example: a 300x200 view with paddingX 15, paddingY 10 and aspect 1.0
				// against imageAspect 0.667 takes this branch: height 180, width 180, x 60, y 10.
				if (aspect >= imageAspect) {
					height = imgH - (2 * paddingY);
					width = (int) (height / aspect);
					x = (imgW - width) / 2;
					y = paddingY;
				} else {
					width = imgW - (2 * paddingX);
					height = (int) (width * aspect);
					x = paddingX;
					y = (imgH - height) / 2;
				}
				this.cropRect = new RectF(x, y, x + width, y + height);
			} else {
				this.cropRect = new RectF(paddingX, paddingY, imgW - paddingX, imgH - paddingY);
			}
		}

		return this.cropRect;
	}

	/**
	 * Puts 10 dp on the shorter axis and scales the longer axis's margin by the aspect, so both
	 * margins follow the view's proportions; if 10 dp is 10 px, a 300x200 view gets paddingY 10
	 * and paddingX 15.
	 */
	private void setPadding(int imgW, int imgH) {
		int padding = DisplayUtils.dpToPx(context, 10);
		if (imgW > imgH) {
			// Landscape
			float aspect = (float) imgW / (float) imgH;
			this.paddingY = padding;
			this.paddingX = (int) (padding * aspect);
		} else {
			// Portrait (square is considered portrait).
			float aspect = (float) imgH / (float) imgW;
			this.paddingX = padding;
			this.paddingY = (int) (padding * aspect);

		}
	}

	private void showCropView() {

		View preview_main_photo_crop_view = this.rootView.findViewById(R.id.preview_main_photo_crop);
		int position_to_show = this.flipper.indexOfChild(preview_main_photo_crop_view);
		// Switches only when another child is showing.
		if (this.flipper.getDisplayedChild() != position_to_show) {
			this.flipper.setDisplayedChild(position_to_show);
		}
		CustomHorizontalScrollView cropView_scroll = ((CustomHorizontalScrollView) this.rootView.findViewById(R.id.home_screen_hsv_scroll_main));
		this.cropView.setImageBitmapResetBase(originalBitmap, true);
		this.cropView.setHorizontalScrollView(cropView_scroll);
		// setupHighlight reads the layout size that resizeCropView writes, so the resize has to
		// come first.
		resizeCropView();
		setupHighlight();
	}


	/**
	 * Fits the original bitmap's proportions to the container: a landscape bitmap keeps the full
	 * container width and derives the height, a portrait one keeps the full height, and a square
	 * one takes the smaller container side. E.g. a 600x400 container and a 4000x3000 bitmap give
	 * 600x450.
	 */
	private void resizeCropView() {
		int width = originalBitmap.getWidth();
		int height = originalBitmap.getHeight();
		int container_width = (int) this.context.getResources().getDimension(R.dimen.photo_edit_container_width);
		int container_height = (int) this.context.getResources().getDimension(R.dimen.photo_edit_container_height);
		int finalWidth = container_width;
		int finalHeight = container_height;
		if (width > height) {
			finalHeight = (int) (finalWidth / ((double) width / (double) height));
		} else if (width < height) {
			finalWidth = (int) (finalHeight / ((double) height / (double) width));
		} else {
			if (finalWidth < finalHeight) {
				finalHeight = finalWidth;
			} else {
				finalWidth = finalHeight;
			}
		}
		ViewGroup.LayoutParams params = cropView.getLayoutParams();
		params.width = finalWidth;
		params.height = finalHeight;
		cropView.setLayoutParams(params);
	}

	/**
	 * Builds a fresh highlight over the crop view's current layout size and replaces any earlier
	 * one, so each paper-size change restarts the crop window.
	 */
	private void setupHighlight() {
		Matrix imgMatrix = this.cropView.getMatrix();
		HighlightView hv = new HighlightView(this.cropView);

		int width = this.cropView.getLayoutParams().width;
		int height = this.cropView.getLayoutParams().height;
		setPadding(width, height);
		this.cropRect = computeCropRect(hv, width, height);
		this.cropBounds = new Rect(paddingX, paddingY, width - paddingX, height - paddingY);
		hv.setup(imgMatrix, cropBounds, this.cropRect, defaultCropRect, false, this.fixedAspect);
		this.cropView.mHighlightViews.clear();
		this.cropView.add(hv);

		// With the single new highlight present it becomes the focused one that cropAndSave and
		// isCropChanged read.
		if (this.cropView.mHighlightViews.size() == 1) {
			this.highlight = this.cropView.mHighlightViews.get(0);
			this.highlight.setFocused(true);
		}

		this.cropView.invalidate();
	}

	@Nullable
	public String cropAndSave(boolean doneEdit) throws IOException {
		String savedFilePath = null;
		Rect r = this.highlight.getCropRect();
		// Removes the padding so the rectangle is relative to the top-left of cropBounds; this
		// unpadded form is what computeCropRect restores later.
		r.left -= paddingX;
		r.top -= paddingY;
		r.right -= paddingX;
		r.bottom -= paddingY;
		int outWidth = r.width() * originalBitmap.getWidth() / cropBounds.width();
		int outHeight = r.height() * originalBitmap.getHeight() / cropBounds.height();
		int y = (r.top * originalBitmap.getHeight()) / cropBounds.height();
		int x = (r.left * originalBitmap.getWidth()) / cropBounds.width();
		Rect origRect = new Rect(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
		Rect cropRect = new Rect(x, y, x + outWidth, y + outHeight);
		RectF dest = new RectF(0, 0, outWidth, outHeight);

		// If either output side is zero or less, editedBitmap keeps its previous bitmap.
		if (outWidth > 0 && outHeight > 0) {
			// Normal cropping horizontally or vertically
			this.editedBitmap = Bitmap.createBitmap(outWidth, outHeight,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(this.editedBitmap);
			canvas.drawBitmap(originalBitmap, cropRect, dest, null);
		}

		this.edition.setCropRect(r);
		this.edition.setOriginalCropRect(cropRect, origRect);

		// Centres using the new editedBitmap's size and the page image's current scale.
		centerImage();
		this.edition.setCroppedImage(this.editedBitmap);
		// FIT and AUTO fit the crop to the paper, FILL covers the page, and ORIGINAL scales it
		// into the edition's original crop rectangle rescaled to the file's dimensions; any other
		// value leaves the edited image as it was.
		switch (this.edition.getPageOccupy()) {
		case FIT:
		case AUTO:
			this.edition.setEditedImage(CropImageUtils.fitToPaper(this.editedBitmap, this.paperSize, this.orientation));
			break;
		case FILL:
			this.edition.setEditedImage(CropImageUtils.scaleToCover(this.editedBitmap, this.paperSize, this.orientation));
			break;
		case ORIGINAL:
			Rect fileRect = this.edition.getOriginalFileRect();
			Rect newCropRect = this.edition.getScaledOriginalCropRect(fileRect.width(), fileRect.height());
			this.edition.setEditedImage(CropImageUtils.scaleToRect(this.editedBitmap, this.paperSize, this.orientation, newCropRect));
			break;
		default:
		}

		if (doneEdit) {
			savedFilePath = CropImageUtils.saveCentered(this.edition.getEditedImage(), this.paperSize, this.orientation);
		}

		return savedFilePath;
	}

	@Override
	public void setEdition(ImageEditionTO edition, Orientation orientation) {

		// A new edition starts free-form; setPaperSize sets the aspect lock again.
		super.setEdition(edition, orientation);
		this.fixedAspect = false;
	}

	public void setPaperSize(PaperSize paperSize) {
		// A fixed paper size locks the aspect; choosing CUSTOM clears fixedAspect again.
		if (paperSize != PaperSize.CUSTOM) {
			this.fixedAspect = true;
		} else {
			this.fixedAspect = false;
		}
		this.cropPaperSize = paperSize;

		showCropView();
	}
	
	public boolean isCropChanged(){
		// True once the highlight's rectangle differs from the full padded bounds, and false
		// before setupHighlight has run; a restored custom crop or a smaller centred fixed-aspect
		// start rectangle therefore also counts as changed.
		return this.highlight != null && cropBounds != null && !this.highlight.getCropRect().equals(cropBounds);
	}
}
