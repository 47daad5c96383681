/*
 * Holds the state shared by the crop editors: it looks up the preview views under one root view,
 * loads an edition's source image and lays out a scaled copy of it on a page-shaped preview.
 * setEdition must run before resizeViews or centerImage, because both read the edition, the
 * orientation and editedBitmap that it fills in. The original bitmap is decoded from the edition's
 * file and passed through the edition's rotation matrix. The bitmap shown is the edition's edited
 * image if set, else its cropped image, else that rotated original. Page dimensions come from the
 * paper size and orientation, and the image's placement is read back from the page image's matrix.
 */
package com.hp.android.print.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.v4.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.google.android.gms.common.images.Size;
import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.preview.job.JobSetupFactory;
import com.hp.android.print.printer.PrinterCapabilities;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.options.Orientation;
import com.hp.eprint.options.PaperSize;
import com.hp.eprint.options.ScaleType;

public abstract class BaseCropEditor {

	private static final String TAG = BaseCropEditor.class.getName();
	/**
	 * Paper used for the page preview; when it is still null at setEdition, the default job
	 * setup's paper size replaces it.
	 */
	PaperSize paperSize;

	// Preview elements
	ViewFlipper flipper;
	CropImageView cropView;
	FrameLayout pageContainer;
	ImageView pageImage;
	View pageRect;
	protected View rootView;

	/**
	 * originalBitmap is the decoded, rotated source; editedBitmap is what the page preview shows,
	 * and it can be the very same object as originalBitmap when the edition has no cropped or
	 * edited image.
	 */
	Bitmap originalBitmap, editedBitmap;
	ImageEditionTO edition;
	Orientation orientation;
	protected Context context = EprintApplication.getAppContext();
	boolean needsUpdate = false;

	/**
	 * Every view is found by id under the given root view; a missing id leaves that field null,
	 * and a cast fails if the view found has another type.
	 */
	BaseCropEditor(PaperSize paperSize, View view) {
		this.rootView = view;
		this.paperSize = paperSize;
		cropView = (CropImageView) this.rootView.findViewById(R.id.crop_image_view);
		pageContainer = (FrameLayout) this.rootView.findViewById(R.id.page_container);
		pageImage = (ImageView) this.rootView.findViewById(R.id.image_on_page);
		pageRect = this.rootView.findViewById(R.id.page_rect);
		flipper = (ViewFlipper) this.rootView.findViewById(R.id.preview_content_flipper);
	}

	private void clearBitmaps() {
		this.editedBitmap = null;
		this.originalBitmap = null;
	}

	// Rotates the original bitmap and decides which bitmap to show
	private void chooseBitmap() {
		// Rotation runs first so that the fallback to originalBitmap below already uses the
		// rotated image.
		applyRotation();
		if (this.edition.getEditedImage() != null) {
			this.editedBitmap = this.edition.getEditedImage();
		} else if (this.edition.getCroppedImage() != null) {
			this.editedBitmap = this.edition.getCroppedImage();
		} else {
			this.editedBitmap = this.originalBitmap;
		}
	}

	// Applies the edition's rotation to the original bitmap
	private void applyRotation() {
		this.originalBitmap = CropImageUtils.transformBitmap(this.originalBitmap, this.edition.getRotateMatrix());
	}

	/**
	 * A null edition only drops both bitmap references without recycling them. Otherwise a null or
	 * AUTO orientation is derived from the rotated original: a 4000x3000 bitmap gives LANDSCAPE,
	 * while 3000x3000 gives PORTRAIT, since only a strictly wider image counts as landscape.
	 */
	public void setEdition(ImageEditionTO edition, Orientation orientation) {
		this.edition = edition;
		this.needsUpdate = false;

		if (edition == null) {
			clearBitmaps();
		} else {
			this.originalBitmap = CropImageUtils.decodeSampledBitmap(edition.getOriginalFile());
			chooseBitmap();
			if (this.paperSize == null) {
				Logger.info(TAG, "Setting the default page size since the bundle don't contain any extra_attributes");
				this.paperSize = JobSetupFactory.createDefaultJobSetup(true, 1).getPaperSize();
			}
			if (orientation != null && orientation != Orientation.AUTO) {
				this.orientation = orientation;
			} else {
				this.orientation = (this.originalBitmap.getWidth() > this.originalBitmap
						.getHeight()) ? Orientation.LANDSCAPE
						: Orientation.PORTRAIT;
			}
		}
	}

	/**
	 * Sizes both the page outline and the page image to the paper dimensions for the current
	 * orientation, then scales editedBitmap to the page unless the edition already holds a
	 * distinct edited image. Needs setEdition with a non-null edition first.
	 */
	void resizeViews() {
		this.pageRect.setTag("Resized");
		// Set paper size
		Size paperSize = CropImageUtils
				.getPaperSizeForOrientation(this.paperSize, this.orientation);

		ViewGroup.LayoutParams pageRectParams = this.pageRect.getLayoutParams();
		FrameLayout.LayoutParams pageImageParams = (FrameLayout.LayoutParams) this.pageImage
				.getLayoutParams();

		pageRectParams.width = paperSize.getWidth();
		pageRectParams.height = paperSize.getHeight();
		pageImageParams.width = paperSize.getWidth();
		pageImageParams.height = paperSize.getHeight();

		this.pageRect.setLayoutParams(pageRectParams);
		this.pageImage.setLayoutParams(pageImageParams);

		// Identity comparison: the edited image counts as untouched when it is the same object as
		// the cropped image, which includes both being null.
		Boolean noEdition = this.edition.getEditedImage() == this.edition
				.getCroppedImage();
		if (this.edition.getEditedImage() == null || noEdition) {
			// FILL scales to cover the page, ORIGINAL leaves the bitmap at its own size, and any
			// other page occupy fits it to the paper; the result is then written back to the
			// edition.
			if (this.edition.getPageOccupy() == ScaleType.FILL) {
				this.editedBitmap = CropImageUtils.scaleToCover(this.editedBitmap, this.paperSize, this.orientation);
			} else if (this.edition.getPageOccupy() != ScaleType.ORIGINAL) { // No special scaling being used.
				this.editedBitmap = CropImageUtils.fitToPaper(this.editedBitmap, this.paperSize, this.orientation);
			}
			this.edition.setEditedImage(this.editedBitmap);
		}

		// Set image
		this.pageImage.setImageBitmap(this.editedBitmap);
	}

	/**
	 * Keeps the current x scale (index 0) and puts the bitmap in the middle of the paper.
	 * Only the translation of the matrix is replaced, so the scale is kept.
	 */
	void centerImage() {
		this.edition.resetMove();

		Matrix m = this.pageImage.getImageMatrix();
		float[] matrixValues = new float[9];
		m.getValues(matrixValues);
		// Index 0 is the x scale; the same value is applied to the height when centring
		// vertically.
		float currentScale = matrixValues[0];

		Size paperSize = CropImageUtils
				.getPaperSizeForOrientation(this.paperSize, this.orientation);
		// Worked example: a 600x800 page and a 400x300 bitmap at scale 1.0 give an offset of (100,
		// 250); at scale 1.5 the bitmap covers 600x450 and the offset becomes (0, 175).
		int centeredX = (int) ((paperSize.getWidth() - (this.editedBitmap
				.getWidth() * currentScale)) / 2);
		int centeredY = (int) ((paperSize.getHeight() - (this.editedBitmap
				.getHeight() * currentScale)) / 2);

		matrixValues[Matrix.MTRANS_X] = centeredX;
		matrixValues[Matrix.MTRANS_Y] = centeredY;
		m.setValues(matrixValues);

		this.pageImage.setImageMatrix(m);

		this.pageImage.invalidate();

	}

	/**
	 * Returns the page image's current translation as (x, y), truncated to whole pixels; after
	 * centerImage this is the centred offset.
	 */
	Pair<Integer, Integer> getImageOffset() {
		Matrix m = this.pageImage.getImageMatrix();
		float[] values = new float[9];
		m.getValues(values);
		return new Pair<Integer, Integer>((int) values[Matrix.MTRANS_X],
				(int) values[Matrix.MTRANS_Y]);
	}

	/**
	 * Recycles each bitmap only if it is not already recycled, so when editedBitmap and
	 * originalBitmap are the same object the second recycle is skipped.
	 */
	public void recycleBitmaps() {

		if (this.editedBitmap != null && !this.editedBitmap.isRecycled()) {
			this.editedBitmap.recycle();
		}

		if (this.originalBitmap != null && !this.originalBitmap.isRecycled()) {
			this.originalBitmap.recycle();
		}

	}

}
